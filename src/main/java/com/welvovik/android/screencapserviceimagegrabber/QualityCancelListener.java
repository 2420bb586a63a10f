/*
 * Cancel button of the quality dialog: it closes the dialog and clears the server address and
 * label chosen in the device list, so no capture request follows.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.content.DialogInterface;

/*package*/final class QualityCancelListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    QualityCancelListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        activity.setServerInfo("","");
    }
}
