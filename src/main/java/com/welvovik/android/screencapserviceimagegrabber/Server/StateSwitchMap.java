/*
 * Maps each DiscoveryState ordinal to a fixed switch case number from 1 to 3, independent of the
 * order of the enum's constants.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

// Maps DiscoveryState ordinals to switch case numbers.
final class StateSwitchMap {

    static final int[] DISCOVERY_STATE_CASES = new int[DiscoveryState.values().length];

    static {
        // A constant missing at run time throws NoSuchFieldError, and catching it leaves that slot
        // at 0.
        try {
            DISCOVERY_STATE_CASES[DiscoveryState.Init.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            DISCOVERY_STATE_CASES[DiscoveryState.Discovery.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            DISCOVERY_STATE_CASES[DiscoveryState.Stopped.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
