/*
 * Dialog button handler that cancels the dialog whose button was pressed; DeviceSearchTask
 * attaches it as the Cancel button of the device list.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.content.DialogInterface;

/*package*/final class CancelListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    CancelListener(MainActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
