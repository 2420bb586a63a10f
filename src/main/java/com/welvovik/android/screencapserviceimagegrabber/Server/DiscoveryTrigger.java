package com.welvovik.android.screencapserviceimagegrabber.Server;

/**
 * Flags of a StateEvent: Normal for the usual step chain, Failed when a probe could not be sent.
 */
final class DiscoveryTrigger {

    public static final int Normal = 1;
    public static final int Failed = 2;
    private static final int values[] = {
            Normal, Failed
    };

    protected DiscoveryTrigger() {
    }
}
