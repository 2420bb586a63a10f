/*
 * Event for ServerComm's queue: its state selects the handler method and its reason selects that
 * method's branch.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

public final class ConnectionEvent
{
    final ServerComm owner;
    public ConnectionState state;
    public ServerEventReason reason;

    public ConnectionEvent(ServerComm owner, ConnectionState state, ServerEventReason reason) {
        this.owner = owner;
        this.state = state;
        this.reason = reason;
    }
}
