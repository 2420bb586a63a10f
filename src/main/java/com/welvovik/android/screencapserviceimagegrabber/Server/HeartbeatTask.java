/*
 * Timer task for the handshake: each run resends the config packet with the current orientation
 * and counts one beat.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

import com.welvovik.android.screencapserviceimagegrabber.Network.TCPClient;
import com.welvovik.android.screencapserviceimagegrabber.Server.protocol.PacketBuilder;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
    final ServerComm comm;

    HeartbeatTask(ServerComm owner) {
        super();
        this.comm = owner;
    }

    @Override
    public final void run() {
        // Read once: stop() may clear the client on another thread.
        TCPClient client = this.comm.client;
        if(client!=null)
            client.send(PacketBuilder.buildConfigPacket(this.comm.orientation));

        // The timer runs every 5 s starting at once, so the sixth run, at 25 s, gives up if no
        // echo has moved the link out of Start.
        ++this.comm.missedBeats;
        if(this.comm.missedBeats==6 && this.comm.state.equals(ConnectionState.Start)) {
            this.comm.postEvent(new ConnectionEvent(this.comm, ConnectionState.Start, ServerEventReason.ServerNoResponse));
            this.comm.cancelTimer();
        }
    }
}
