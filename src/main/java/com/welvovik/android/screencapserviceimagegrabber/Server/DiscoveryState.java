/*
 * Lists the discovery stages, which StateSwitchMap maps to case numbers.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

enum DiscoveryState {

    Init,
    Discovery,
    Stopped
}
