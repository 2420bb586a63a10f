/*
 * Runs the projection state machine on the projection worker thread. Each message carries a
 * StateChange. The handler applies that event's state unless it is None, then runs the step for
 * the projection's current state. The step's returned event is fed straight back into the same
 * loop rather than queued, so a whole chain such as Init, Preparing, Running is handled in one
 * dispatch. The chain ends when a step yields null, and any exception ends it silently.
 */
package com.welvovik.android.screencapserviceimagegrabber.Projection;

import android.os.Handler;
import android.os.Message;

import com.welvovik.android.screencapserviceimagegrabber.VideoLib;

final class ProjectionHandler extends Handler {
    final ProjectionLooperRunnable runnable;

    ProjectionHandler(ProjectionLooperRunnable runnable) {
        super();
        this.runnable = runnable;
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            boolean exit = false;
            do {
                ScreenProjection owner = this.runnable.projection;
                StateChange nextEvent = null;

                // arg1 3 is the only kind postEvent produces; any other value yields no next event
                // and ends the loop.
                switch (msg.arg1) {
                    case 3:
                        StateChange stateEvent = (StateChange) msg.obj;
                        // A None state, as in the worker's first event, keeps the current state,
                        // so the Init step runs first.
                        if (!stateEvent.state.equals(ProjectionState.None) && !stateEvent.state.equals(owner.state))
                            owner.setState(stateEvent.state);

                        switch (owner.state) {
                            case Init:
                                nextEvent = owner.prepare(stateEvent);
                                break;
                            case Preparing:
                                nextEvent = owner.connectServer(stateEvent);
                                break;
                            case Running:
                                if (stateEvent.trigger.equals(ProjectionTrigger.Init)) {
	                                // Encoding is sent over RTP to port 5454 of the configured
	                                // host.
	                                String targetUrl = "rtp://" + owner.host + ":5454";
	                                long result = owner.videoLib.startEncoding(targetUrl);

	                                // Any result other than 1 stops with ErrorOccured, which in
	                                // the Stopped step also notifies the listener.
	                                if(result!=1)
		                                nextEvent = new StateChange(owner, ProjectionState.Stopped, ProjectionTrigger.ErrorOccured);
	                                else {
		                                // If orientation is changed, restart grabber...
		                                if (!owner.videoLib.isRunning() || !owner.videoLib.isOrientationChanged())
		                                {
			                                nextEvent = new StateChange(owner, ProjectionState.Stopped, ProjectionTrigger.Init);
		                                }
		                                else {
			                                owner.videoLib.setOrientationChanged(false);
			                                // Stop grabber...
			                                if(owner.grabber!=null)
				                                owner.grabber.pause();

			                                // The grabber is paused while buffered images are
			                                // discarded, then detached from the old VideoLib
			                                // before it resumes.
			                                owner.videoLib.clearImages();

			                                // Prepare for restart grabber...
			                                if(owner.grabber!=null)
			                                {
				                                owner.grabber.clearListener();
				                                owner.grabber.resume();
			                                }
			                                // Recreate VideoLib instance...
			                                owner.videoLib = new VideoLib();
			                                if(owner.grabber!=null)
				                                owner.grabber.setListener(owner.videoLib);

			                                // Restart runs restartCapture, which readies the new
			                                // encoder and returns to Running, so encoding starts
			                                // again.
			                                nextEvent = new StateChange(owner, ProjectionState.Restart, ProjectionTrigger.Init);
		                                }
	                                }
                                }
                                break;
                            case Restart:
                                nextEvent = owner.restartCapture(stateEvent);
                                break;
                            case Stopped:
                                if (stateEvent.trigger.equals(ProjectionTrigger.Init))
                                {
	                                // Stopped with Init ends the chain after halting the grabber
	                                // and dropping buffered images; ErrorOccured does the same and
	                                // then reports to the listener.
	                                if(owner.grabber!=null)
		                                owner.grabber.stop();

	                                owner.videoLib.clearImages();
                                }
                                else if (stateEvent.trigger.equals(ProjectionTrigger.ErrorOccured)) {
	                                if(owner.grabber!=null)
		                                owner.grabber.stop();

	                                owner.videoLib.clearImages();

                                    if(owner.listener!=null)
                                        owner.listener.onProjectionError();
                                }
                                break;
                        }
                        break;
                }
                if (nextEvent != null) {
                    // msg keeps arg1 3, so the next pass takes the same path with the new event.
                    msg.obj = nextEvent;
                    exit = false;
                } else {
                    exit = true;
                }
            }
            while (!exit);
        }
        catch (Exception ignored) {
        }
    }
}
