/*
 * Off button handler. Unless a start, stop or search is in progress, it sets Stop_Popup to block
 * repeat clicks, without changing the views, and runs DeviceSearchTask, which returns the state to
 * Stop when done.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.view.View;

 final class ScanClickListener implements View.OnClickListener
{
    final MainActivity activity;
    ScanClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick (View view) {
        if (!activity.isBusy())
        {
            if (activity.discovery != null)
            {
                activity.setState(ServiceState.Stop_Popup);
                DeviceSearchTask task = new DeviceSearchTask(activity);
                task.execute();
            }
        }
    }
}
