/*
 * Process-wide holder for the screen image grabber and the server IP that MainActivity and
 * ScreencapService share, reached through the static instance set in onCreate. Before onCreate
 * runs, getInstance returns null, and callers check for that.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.app.Application;

import com.welvovik.android.screencapserviceimagegrabber.MediaCapture.ScreenImageGrabber;

public class WelvovikApplication extends Application {
    private static WelvovikApplication instance;
    private ScreenImageGrabber screenImageGrabber;
    private String serverIp;

    public static WelvovikApplication getInstance() {
        return instance;
    }
    public final ScreenImageGrabber getScreenImageGrabber() {
        return this.screenImageGrabber;
    }
    public final void setScreenImageGrabber(ScreenImageGrabber screenImageGrabber) {
        this.screenImageGrabber = screenImageGrabber;
    }
    /**
     * Written by MainActivity.setRunning and read by ScreencapService when it builds the
     * projection.
     */
    public final void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }
    public final String getServerIp() {
        return this.serverIp;
    }

    @Override
    public void onCreate() {
        // Keeps the first instance if onCreate somehow runs again.
        if (instance == null) {
            instance = this;
        }
        super.onCreate();
    }
}
