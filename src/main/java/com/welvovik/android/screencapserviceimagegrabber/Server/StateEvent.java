/*
 * Pairs a DiscoveryState and an int of flags with its ServerDiscovery parent, which only
 * same-package code can read.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

public final class StateEvent {

    public int flags;
    public DiscoveryState state;
    final ServerDiscovery discovery;

    public StateEvent(ServerDiscovery parent, DiscoveryState state, int flags) {
        this.discovery = parent;
        this.state = state;
        this.flags = flags;
    }
}
