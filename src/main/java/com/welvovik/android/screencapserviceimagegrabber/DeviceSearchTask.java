/*
 * Searches the local Wi-Fi network for capture servers in the background, started from
 * ScanClickListener. onPreExecute shows a progress dialog, and doInBackground works out the subnet
 * broadcast address from the DHCP data. It starts activity.discovery on that address, waits five
 * seconds and releases the discovery. onPostExecute dismisses the progress dialog and reads the
 * collected devices from the same discovery object. It then shows either a single-choice list
 * handled by DeviceSelectListener or a "Not found!" message, and both paths put the activity back
 * in the Stop state.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.welvovik.android.screencapserviceimagegrabber.Server.DiscoveredDevice;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

/*package*/final class DeviceSearchTask extends AsyncTask
{
    ProgressDialog progressDialog;
    final MainActivity activity;

    DeviceSearchTask(MainActivity activity)
    {
        this.activity = activity;
    }
    @Override
    protected final Object doInBackground(Object[] params) {
        return searchDevices();
    }

    private Void searchDevices() {
        InetAddress iaddr;
        int index = 0;
        //--- Search servers on the broadcast address of the Wi-Fi network ---
        try
        {
            WifiManager wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            // Stays null when no DHCP info is available, and discovery.start then receives null.
            iaddr = null;

            if (dhcpInfo != null) {
                int subnet = dhcpInfo.netmask;
                int localip = dhcpInfo.ipAddress;
                int broadcast = (~subnet) | localip;

                byte[] address = new byte[4];
                while (index < 4)
                {
                    // DhcpInfo stores the first octet in the lowest byte, so shifting by 0, 8, 16
                    // and 24 yields the octets in address order.
                    address[index] = (byte)(255 & (broadcast >> index * 8));
                    index++;
                }
                iaddr = InetAddress.getByAddress(address);
            }
            // If an IOException is thrown, start is skipped, but the sleep and the release below
            // still run.
            activity.discovery.start(iaddr);
        }
        catch (IOException e) {}

        //--- Give the discovery time to run ---
        try { Thread.sleep(5000); }
        catch (InterruptedException e) {}

        //--- Release discovery structure ---
        activity.discovery.release();

        // The result is not read by onPostExecute, which asks the discovery object for the
        // devices.
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        progressDialog.dismiss();
        ArrayList<DiscoveredDevice> discovered = activity.discovery.getDiscovered();
        // A null or empty list falls through to the "Not found!" message.
        if ((discovered != null) && (discovered.size() != 0)) {
            activity.applyState(ServiceState.Stop);
            // The rows keep the list's order, so a row index in DeviceSelectListener indexes the
            // same list.
            String[] deviceEntries = new String[discovered.size()];

            int deviceCount = discovered.size();
            for (int counter = 0; counter < deviceCount; counter++)
                deviceEntries[counter] = ("ID: " + discovered.get(counter).hostName.toUpperCase() + " (IP:" + discovered.get(counter).address.getHostAddress() + ")");
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle("Device list");
            // -1 leaves no row checked, so the first tap is the selection itself.
            dialogBuilder.setSingleChoiceItems(deviceEntries, -1, new DeviceSelectListener(activity));
            dialogBuilder.setNegativeButton("Cancel", new CancelListener(activity));
            // Kept on the activity so that DeviceSelectListener can dismiss the list after a row
            // is tapped.
            activity.deviceDialog = dialogBuilder.create();
            activity.deviceDialog.show();

        }
        else {
            activity.createMessageDialog("Not found!").show();
            activity.applyState(ServiceState.Stop);
        }

    }
    @Override
    protected final void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, "Searching for devices", "Please wait...", true);
    }
}
