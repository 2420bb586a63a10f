package com.welvovik.android.screencapserviceimagegrabber.Network;

import java.net.InetAddress;

/**
 * Called on UDPClient's receiving thread for each datagram read.
 */
public interface UDPClient$IUDPClientReport
{
    void ReportDataReceived(InetAddress address, int port, byte[] data, int bytesRead);
}
