package com.welvovik.android.screencapserviceimagegrabber.Server;

import android.os.Handler;
import android.os.Message;

/**
 * Forwards every message to ServerDiscovery.processMessage for the owner's discovery; any exception
 * is dropped and never reaches the Looper.
 */
final class DiscoveryHandler extends Handler {

    final DiscoveryRunnable owner;

    DiscoveryHandler(DiscoveryRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message message) {
        try {
            ServerDiscovery.processMessage(owner.discovery, message);
        } catch (Exception e) {

        }
    }
}
