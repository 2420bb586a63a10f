/*
 * Checks the link every 10 seconds on the heartbeat handler's looper by reposting the comm's
 * heartbeatRunnable, until cancelHeartbeat removes it.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

final class HeartbeatRunnable implements Runnable {
    final ServerComm comm;

    HeartbeatRunnable(ServerComm owner) {
        this.comm = owner;
    }

    @Override
    public final void run() {
        this.comm.checkConnection();
        this.comm.heartbeatHandler.postDelayed(this.comm.heartbeatRunnable, 10000L);
    }
}
