/*
 * OK button of the quality dialog. It copies the checked quality row into AppSettings.scale,
 * closes the dialog and asks for screen-capture permission with request code 179, whose result
 * MainActivity.onActivityResult handles. Without a grabber or a capture intent, nothing further
 * happens.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.content.DialogInterface;
import android.content.Intent;

/*package*/final class QualityConfirmListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    QualityConfirmListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.setResolution(activity.qualityIndex);
        activity.qualityDialog.dismiss();
        //--- Start capture intent if all is okay ---
        if (activity.imageGrabber != null) {
            Intent captureIntent = activity.imageGrabber.createCaptureIntent();
            if (captureIntent != null)
                activity.startActivityForResult(captureIntent, 179);
        }
    }
}
