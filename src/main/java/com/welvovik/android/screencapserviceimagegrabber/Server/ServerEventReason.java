/*
 * Why a connection event fired; it picks the branch taken in ServerComm.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

enum ServerEventReason {
    None,
    Init,
    EchoReceived,
    ServerStopped,
    NetworkLost,
    ServerNoResponse
}
