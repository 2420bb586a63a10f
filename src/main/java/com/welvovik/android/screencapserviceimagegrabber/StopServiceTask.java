/*
 * An AsyncTask with an empty background step; onPostExecute, run on the UI thread once it
 * finishes, puts the activity in the Stop state.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.os.AsyncTask;

/*package*/final class StopServiceTask extends AsyncTask
{
    final MainActivity activity;

    StopServiceTask(MainActivity activity)
    {
        this.activity = activity;
    }
    @Override
    protected final Object doInBackground(Object[] params) {
        return null;
    }
    @Override
    protected final void onPostExecute(Object result) {
        // Ends the Stop_Popup busy state set by toggleService.
        activity.applyState(ServiceState.Stop);
    }
}
