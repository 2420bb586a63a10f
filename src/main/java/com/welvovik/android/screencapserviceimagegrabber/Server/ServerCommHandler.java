/*
 * Dispatches ServerComm events on the session looper by their target state. Exceptions are
 * swallowed, ending that event's handling.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

import android.os.Handler;
import android.os.Message;

import com.welvovik.android.screencapserviceimagegrabber.Network.TCPClient;

final class ServerCommHandler extends Handler {
    final ServerCommRunnable runnable;

    ServerCommHandler(ServerCommRunnable runnable) {
        super();
        this.runnable = runnable;
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            ServerComm owner = this.runnable.comm;
            switch (msg.arg1) {
                case 3:
                    ConnectionEvent e = (ConnectionEvent) msg.obj;
                    switch (e.state) {
						case Init:
							// Init opens and starts reading a TCP client when none exists, then
							// runs the handshake's first step directly instead of queuing it.
							owner.setState(ConnectionState.Init);
							if (owner.client == null) {
								owner.client = new TCPClient(owner.host.getHostAddress(), owner);
								owner.client.startReading();
							}

							owner.handleStartEvent(new ConnectionEvent(owner, ConnectionState.Start, ServerEventReason.None));
							return;
	                    case Start:
	                        owner.handleStartEvent(e);
	                        return;
	                    // Started falls through to default and returns after handleStartedEvent;
	                    // Stopped events do nothing.
	                    case Started:
	                        owner.handleStartedEvent(e);
	                    default:
	                        return;
                    }
	            default:
		            return;
            }
        } catch (Exception ignored) {
        }
    }
}
