/*
 * Dialog button handler that only dismisses its dialog; createMessageDialog uses it as the OK
 * button of its non-cancelable messages.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.content.DialogInterface;

/*package*/final class DismissListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    DismissListener(MainActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
