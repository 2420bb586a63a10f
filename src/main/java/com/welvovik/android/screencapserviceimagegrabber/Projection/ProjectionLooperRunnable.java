/*
 * Body of the projection worker thread: it gives the thread a looper and binds the handler to it
 * before posting the initial event, since postEvent drops events while the handler is null. It
 * then processes messages until releaseWorker quits the looper.
 */
package com.welvovik.android.screencapserviceimagegrabber.Projection;

import android.os.Looper;

final class ProjectionLooperRunnable implements Runnable {
    final ScreenProjection projection;

    ProjectionLooperRunnable(ScreenProjection projection) {
        this.projection = projection;
    }

    @Override
    public final void run() {
        Looper.prepare();
	
        projection.messageHandler = new ProjectionHandler(this);
        projection.postEvent(new StateChange(projection, ProjectionTrigger.Init));
	
        Looper.loop();
    }
}
