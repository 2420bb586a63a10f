/*
 * On button handler; the button shows only in the playing states, so toggleService here stops the
 * cast unless busy.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.view.View;

/*package*/final class StartClickListener implements View.OnClickListener
{
    final MainActivity activity;
    StartClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick (View view) {
        activity.toggleService();
    }
}
