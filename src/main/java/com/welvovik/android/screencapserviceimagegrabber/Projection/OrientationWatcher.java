/*
 * Watches orientation sensor events and acts only when the display rotation actually changes. On a
 * change it sets the orientation-changed flag on the current VideoLib, which the projection's
 * Running step checks, and sends the new rotation over the server link when one exists.
 */
package com.welvovik.android.screencapserviceimagegrabber.Projection;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

final class OrientationWatcher extends OrientationEventListener {
    final ScreenProjection projection;
    /**
     * Last rotation seen; it stays 0 when the projection has no display.
     */
    int lastRotation = 0;

    public OrientationWatcher(ScreenProjection projection, Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
        this.projection = projection;
	    if(projection.display !=null) {
		    this.lastRotation = projection.display.getRotation();
	    }
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        int newRotation = this.projection.display.getRotation();
        if (newRotation!=this.lastRotation) {
            this.lastRotation = newRotation;
            this.projection.videoLib.setOrientationChanged(true);
            if(this.projection.serverComm !=null) {
	            this.projection.serverComm.sendOrientation(newRotation);
            }
        }
    }
}
