package com.welvovik.android.screencapserviceimagegrabber.Server;

/**
 * Called on ServerComm's looper thread with a short reason text when the connection ends.
 */
public interface ServerComm$IServiceManagerListener
{
    void OnServerStopped(String reason);
}
