/*
 * Drives one screen-casting session: it wires a screen image grabber to a VideoLib encoder, opens
 * the server link, and runs the session's state machine on a looper thread of its own. The
 * constructor starts that thread only when a grabber is given. The thread posts the first event,
 * and ProjectionHandler then calls prepare, connectServer and restartCapture in turn, each
 * returning the next event. videoLib and serverComm are used by the worker thread, the orientation
 * watcher and callers of stop alike.
 */
package com.welvovik.android.screencapserviceimagegrabber.Projection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.welvovik.android.screencapserviceimagegrabber.MediaCapture.ScreenImageGrabber;
import com.welvovik.android.screencapserviceimagegrabber.Server.ServerComm;
import com.welvovik.android.screencapserviceimagegrabber.VideoLib;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ScreenProjection implements ServerComm.IServiceManagerListener
{
    public interface IScreenProjectionListener
    {
        void onProjectionError();
    }

    private final Runnable workerRunnable;
    Display display;
    private OrientationWatcher orientationWatcher;
    ScreenImageGrabber grabber;
    VideoLib videoLib;
    /**
     * Bound to the worker thread's looper. It is null before the worker starts and after
     * releaseWorker, and postEvent drops events meanwhile.
     */
    Handler messageHandler;
    private Thread workerThread;
    /**
     * Stays null if creating the link fails; every use of it checks for that.
     */
    ServerComm serverComm = null;
    String host;
    ProjectionState state;
    IScreenProjectionListener listener;

    public ScreenProjection(Context context, String ipAddress, ScreenImageGrabber srcGrabber)
    {
        this.workerRunnable = new ProjectionLooperRunnable(this);
        this.state = ProjectionState.Init;

	    display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        try {
            int orientation = display.getRotation();

            serverComm = new ServerComm(this);
            serverComm.setOrientation(orientation);
        }
        catch (Exception ex) {
        }

        this.host = ipAddress;
        this.videoLib = new VideoLib();
        this.orientationWatcher = new OrientationWatcher(this, context);

        // Enable orientation change notification...
        if(orientationWatcher!=null && orientationWatcher.canDetectOrientation())
            orientationWatcher.enable();

        this.grabber = srcGrabber;
        // Without a grabber no worker thread starts, so no events are processed.
        if(grabber!=null)
        {
	        grabber.setListener(this.videoLib);

            releaseWorker();
            workerThread = new Thread(workerRunnable);
            workerThread.start();
        }
    }

    public final void clearListener() {
        this.listener = null;
    }

    public final void setListener(IScreenProjectionListener listener) {
        this.listener = listener;
    }

    /**
     * Disables the watcher, stops the encoder and the server link, then blocks the caller for one
     * second. It then quits the worker's looper and interrupts the thread, which ends
     * connectServer's polling with an InterruptedException.
     */
    public final void stop()
    {
	    if(this.orientationWatcher!=null)
            this.orientationWatcher.disable();

        this.videoLib.stopEncoding();
        if(this.serverComm!=null)
            this.serverComm.stop();

        try { Thread.sleep(1000); }
        catch (InterruptedException e) {}

        releaseWorker();
    }

    /**
     * Runs only for the Init trigger: it blocks until the grabber reports its resolution,
     * configures the encoder and moves to Preparing. Interruption stops with Init, which makes no
     * listener call; any other trigger returns null and ends the chain.
     */
    StateChange prepare(StateChange event)
    {
        StateChange e = null;

        if(event.trigger.equals(ProjectionTrigger.Init))
        {
            try {
		        grabber.waitForResolution();
            }
            catch (InterruptedException ex) {
                return new StateChange(this, ProjectionState.Stopped, ProjectionTrigger.Init);
            }

            videoLib.configureEncoder();
            e = new StateChange(this, ProjectionState.Preparing, ProjectionTrigger.Init);
        }

        return e;
    }

    synchronized void setState(ProjectionState value)
    {
        if(!state.equals(value))
            state = value;
    }

    /**
     * Starts the server link and polls isConnected every 500 ms until the link reaches Started or
     * the thread is interrupted. An unresolvable host stops with ErrorOccured and an interrupt
     * stops with Init. With no server link it moves straight to Running.
     */
    final StateChange connectServer(StateChange event)
    {
        StateChange e = null;
	
        if(event.trigger.equals(ProjectionTrigger.Init))
        {
            try {
                if(serverComm!=null)
                {
                    serverComm.start(InetAddress.getByName(this.host));
					while(!serverComm.isConnected())
						Thread.sleep(500);
                }
            }
            catch (InterruptedException ex) {
                return new StateChange(this, ProjectionState.Stopped, ProjectionTrigger.Init);
            }
            catch (UnknownHostException ex) {
                return new StateChange(this, ProjectionState.Stopped, ProjectionTrigger.ErrorOccured);
            }

            e = new StateChange(this, ProjectionState.Running, ProjectionTrigger.Init);
        }

        return e;
    }

    /**
     * Does the same wait and encoder setup as prepare, for the VideoLib the restart path created,
     * then returns straight to Running instead of reconnecting.
     */
    final StateChange restartCapture(StateChange event)
    {
        StateChange e = null;

        if(event.trigger.equals(ProjectionTrigger.Init))
        {
            try {
                this.grabber.waitForResolution();
                videoLib.configureEncoder();
            }
            catch (InterruptedException ex) {
                return new StateChange(this, ProjectionState.Stopped, ProjectionTrigger.Init);
            }

            e = new StateChange(this, ProjectionState.Running, ProjectionTrigger.Init);
        }

        return e;
    }

    /**
     * Every posted message uses what 5, so removing that code drops pending events before the
     * looper quits. The thread is then interrupted and forgotten.
     */
    private void releaseWorker()
    {
        try {
	        if(messageHandler !=null)
	        {
		        messageHandler.removeMessages(5);
		        messageHandler.getLooper().quit();
		        messageHandler = null;
	        }
        }
        catch (Exception e) {}

        if(workerThread !=null && workerThread.isAlive())
        {
	        workerThread.interrupt();
			workerThread = null;
        }
    }

    /**
     * Queues the event as arg1 3, what 5; with no handler the event is dropped silently.
     */
    final synchronized void postEvent(StateChange obj)
    {
        Message msg = Message.obtain();
        msg.arg1 = 3;
        msg.obj = obj;
        msg.what = 5;
        try {
            if (messageHandler!=null) {
                messageHandler.sendMessage(msg);
            }
        } catch (Exception ignored) { }
    }

    @Override
    public void OnServerStopped(String reason)
    {
	    // ServerComm calls this when the link is lost or the receiver stops; both reach the
	    // projection listener as an error.
	    if(listener!=null)
            listener.onProjectionError();

        Log.v("CastToPC", "report server stopped");
    }
}
