package com.welvovik.android.screencapserviceimagegrabber.Network;

/**
 * Called on TCPClient's reading thread.
 */
public interface TCPClient$ITCPClientReport
{
    void ReportDataArrival(byte[] data, int bytesRead);
    void ReportInitFailed();
    void ReportNetworkLost();
}
