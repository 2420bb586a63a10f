/*
 * Handles the screencapservice.ACTION broadcast from ScreencapService.onProjectionError while
 * MainActivity is resumed. Event 1 clears the settings, cancels any pending start or stop task and
 * passes command 6 to the activity's handler. Other values are ignored, including a missing extra,
 * which reads as 0.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*package*/final class StopEventReceiver extends BroadcastReceiver
{
    final MainActivity activity;
    StopEventReceiver(MainActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public final void onReceive(Context context, Intent intent) {
        int event = intent.getIntExtra("SCREEN_SERVICE_EVENT", 0);
        if (event == 1) {
            activity.resetState();
            if (activity.stopTask != null)
                activity.stopTask.cancel(true);
            if (activity.startTask != null)
                activity.startTask.cancel(true);
            activity.sendToHandler(6);
        }
    }
}
