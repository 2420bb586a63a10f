/*
 * Session thread body: it prepares a looper and creates the handler on it before posting Init,
 * since postEvent drops events without one, then loops.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

import android.os.Looper;

final class ServerCommRunnable implements Runnable {
    final ServerComm comm;

    ServerCommRunnable(ServerComm owner) {
        this.comm = owner;
    }

    @Override
    public final void run() {
        Looper.prepare();
        this.comm.handler = new ServerCommHandler(this);
        this.comm.postEvent(new ConnectionEvent(this.comm, ConnectionState.Init, ServerEventReason.None));
        Looper.loop();
    }
}
