/*
 * Body of the discovery worker thread: it prepares a looper, binds a DiscoveryHandler to it, posts
 * the Init event, and loops until release quits the looper.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

import android.os.Looper;

final class DiscoveryRunnable implements Runnable {
    final ServerDiscovery discovery;

    DiscoveryRunnable(ServerDiscovery owner) {
        this.discovery = owner;
    }

    @Override
    public final void run() {
        Looper.prepare();
        this.discovery.handler = new DiscoveryHandler(this);
        this.discovery.sendEvent(new StateEvent(this.discovery, DiscoveryState.Init, DiscoveryTrigger.Normal));
        Looper.loop();
    }
}
