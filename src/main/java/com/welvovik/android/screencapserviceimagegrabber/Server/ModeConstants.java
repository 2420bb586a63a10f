package com.welvovik.android.screencapserviceimagegrabber.Server;

/**
 * Named mode values 1 and 2.
 */
final class ModeConstants {

    public static final int VALUE_ONE = 1;
    public static final int VALUE_TWO = 2;
    private static final int values[] = {
            VALUE_ONE, VALUE_TWO
    };

    protected ModeConstants() {
    }
}
