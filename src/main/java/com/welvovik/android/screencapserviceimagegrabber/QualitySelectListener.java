/*
 * Records the tapped quality row (0 Low, 1 Medium, 2 High) in activity.qualityIndex; it takes
 * effect only when OK is pressed.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.content.DialogInterface;

/*package*/final class QualitySelectListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    QualitySelectListener(MainActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public final void onClick (DialogInterface dialog, int which) {
        activity.qualityIndex = which;
    }
}
