package com.welvovik.android.screencapserviceimagegrabber.Projection;

/**
 * Notified when the projection stops on an error or the server side stops.
 */
public interface ScreenProjection$IScreenProjectionListener
{
    void onProjectionError();
}
