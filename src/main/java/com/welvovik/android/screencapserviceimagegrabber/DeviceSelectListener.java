/*
 * Handles a tap on a device row. It stores the device's address and host name in the shared
 * settings, closes the device list and opens the video quality dialog. That dialog wires
 * QualitySelectListener, QualityConfirmListener and QualityCancelListener, and it is kept in
 * activity.qualityDialog so that the confirm handler can dismiss it.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welvovik.android.screencapserviceimagegrabber.Server.DiscoveredDevice;

import java.util.ArrayList;

/*package*/final class DeviceSelectListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    DeviceSelectListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the tapped row. The rows were built from this same list in the same order,
        // so it indexes the list directly.
        ArrayList<DiscoveredDevice> discovered = activity.discovery.getDiscovered();

        // With a null or empty list or a negative index, no server is recorded, but the quality
        // dialog still opens.
        if (discovered != null)
            if (discovered.size() > 0)
                if (which >= 0)
                    activity.setServerInfo(discovered.get(which).address.getHostAddress(), discovered.get(which).hostName);

        activity.deviceDialog.dismiss();
        String[] qualityEntries = { "Low", "Medium", "High" };
        AlertDialog.Builder qualityBuilder = new AlertDialog.Builder(activity);
        qualityBuilder.setTitle("Video Quality");
        // Row 1, Medium, starts checked, which matches the initial qualityIndex of 1 in
        // MainActivity.
        qualityBuilder.setSingleChoiceItems(qualityEntries, 1, new QualitySelectListener(activity));
        qualityBuilder.setPositiveButton("OK", new QualityConfirmListener(activity));
        qualityBuilder.setNegativeButton("Cancel", new QualityCancelListener(activity));
        activity.qualityDialog = qualityBuilder.create();
        activity.qualityDialog.show();
    }
}
