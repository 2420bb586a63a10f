/*
 * Foreground service that keeps the screen cast running while the activity is away. onCreate takes
 * a partial wake lock and a Wi-Fi lock and goes foreground with an ongoing notification that
 * reopens MainActivity. It then builds a ScreenProjection from the server IP and the image grabber
 * held by WelvovikApplication. A projection error, or no projection at all, goes through
 * onProjectionError, which broadcasts event 1 to StopEventReceiver and stops the service;
 * onDestroy stops the projection and releases both locks.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.welvovik.android.screencapserviceimagegrabber.Projection.ScreenProjection;

public class ScreencapService extends Service implements ScreenProjection.IScreenProjectionListener {
    //--- Private / Protected  ---
    private ScreenProjection projection;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    //--- Main Methods ---
    @Override
    public void onProjectionError() {
        try {
            Intent intent = new Intent();
            // The action and the extra key must match StopEventReceiver's filter and lookup, and 1
            // is the only value it acts on.
            intent.setAction("screencapservice.ACTION");
            intent.putExtra("SCREEN_SERVICE_EVENT", 1);
            sendBroadcast(intent);
        }
        catch (Exception e) {}

        // Stopping leads to onDestroy, which releases the locks taken in onCreate.
        stopSelf();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        // We need to have the device awake
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "castToPCGoWakeLock");
            wakeLock.acquire();
        }
        catch (Exception e) {}

        // And we need to have the wifi connection
        try {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock("castToPCGoWifiLock");
            wifiLock.acquire();
        }
        catch (Exception e) {}

        // A notification is required to run the service in the foreground
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Brings an already running MainActivity to the front instead of starting another one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new Notification.Builder(this)
                .setContentTitle("CastToPC")
                .setContentText("Service is running")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notification_icon)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .build();

        // startForeground needs a nonzero notification id.
        startForeground(11791, notification);

        // Create the screen projection
        try {
            // Without the application instance no projection is created, and the service stops.
            WelvovikApplication appInstance = WelvovikApplication.getInstance();
            if (appInstance != null) {
                // The server IP was put there by MainActivity.setRunning before startService was
                // called.
                projection = new ScreenProjection(getApplicationContext(), appInstance.getServerIp(), appInstance.getScreenImageGrabber());
                projection.setListener(this);
            }
        }
        catch (Exception e) {}
        // Null when the application instance is missing or the constructor threw, so the service
        // reports the error and stops from inside onCreate.
        if (projection == null)
            onProjectionError();
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        // Detach the listener and stop the projection, if one was created
        if (projection != null) {
            projection.clearListener();
            projection.stop();
        }

        // Release the awake mode
        try {
            if (wakeLock != null)
            {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                    // Released only while held, then dropped so it is not released twice.
                    wakeLock = null;
                }
            }
        }
        catch (Exception e) {}

        // Release the wifi
        try {
            if (wifiLock != null)
            {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                    wifiLock = null;
                }
            }
        }
        catch (Exception e) {}


        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system will not recreate the service after killing it, and MainActivity.onResume
        // then finds it missing and resets.
        return START_NOT_STICKY;
    }
}
