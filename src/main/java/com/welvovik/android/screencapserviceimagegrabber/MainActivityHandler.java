/*
 * Routes messages posted for MainActivity onto the main thread; only a message with what 6 has an
 * effect, calling onServiceStopped, and any other is ignored.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/*package*/final class MainActivityHandler extends Handler
{
    final MainActivity activity;
    MainActivityHandler(MainActivity activity)
    {
        // Bound to the main looper so onServiceStopped runs on the UI thread, whichever thread
        // sends the message.
        super(Looper.getMainLooper());
        this.activity = activity;
    }
    @Override
    public final void handleMessage(Message message) {
        // Message 6 comes from StopEventReceiver once the service has stopped.
        if (message.what == 6)
            activity.onServiceStopped();
    }
}
