/*
 * Holds one device's network address and host name together with the ServerDiscovery passed in as
 * its parent, all set by the constructor.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

import java.net.InetAddress;

public final class DiscoveredDevice {

    public InetAddress address;
    public String hostName;
    final ServerDiscovery discovery;

    public DiscoveredDevice(ServerDiscovery parent, InetAddress address, String hostName) {
        this.discovery = parent;
        this.address = address;
        this.hostName = hostName;
    }
}
