/*
 * Robolectric tests of MainActivity's state handling without a receiver: the start screen the
 * launcher opens, back handling tied to AppSettings.status, settings restored from a saved Bundle
 * after TestHost.reset, and the resume check that clears a casting state whose service is gone.
 * Each test writes AppSettings and TestHost's running flag before launching, since the activity
 * reads them when it is created and resumed.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import static com.welvovik.android.screencapserviceimagegrabber.Launcher.launch;
import static com.welvovik.android.screencapserviceimagegrabber.Launcher.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        TestHost.reset();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensMainScreenSwitchedOff() throws Exception {
        MainActivity activity = launch();

        assertEquals("CastToPC", activity.getSupportActionBar().getTitle());
        assertTrue(shown(activity, R.id.buttonOff));
        assertFalse(shown(activity, R.id.buttonOn));
        assertFalse(shown(activity, R.id.inputTxt));
        assertEquals("Off", text(activity, R.id.hintBottomTxt));
    }

    @Test
    public void backIsSwallowedOnlyWhileCasting() throws Exception {
        MainActivity activity = launch();
        // While status is 1, back is consumed and the activity keeps running.
        AppSettings.status = 1;
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        AppSettings.status = 0;
        activity.onBackPressed();
        // With status 0, back finishes the activity as usual.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedStateComesBackInANewProcess() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppSettings.scale = 2;
        AppSettings.address = "127.0.0.1";
        AppSettings.label = "0a0b";
        AppSettings.status = 1;
        Bundle state = new Bundle();
        // The bundle is saved while AppSettings holds the casting values, so they go into it.
        controller.saveInstanceState(state);
        // Resetting afterwards leaves the bundle as the only source of those values, as in a new
        // process.
        TestHost.reset();
        // The service still counts as running, so the restored casting state is kept on resume.
        TestHost.setServiceRunning(true);

        // setup(state) hands the bundle to the new activity's creation.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();

        assertEquals(2, AppSettings.scale);
        assertEquals("0a0b", AppSettings.label);
        assertEquals(1, AppSettings.status);
        assertEquals("IP: 127.0.0.1", text(activity, R.id.inputTxt));
        assertTrue(shown(activity, R.id.buttonOn));
        assertEquals("On", text(activity, R.id.hintBottomTxt));
    }

    @Test
    public void castingStateWithoutServiceResetsOnResume() throws Exception {
        AppSettings.address = "127.0.0.1";
        AppSettings.status = 1;
        // Status says casting but no service runs, so resume must find the mismatch.
        TestHost.setServiceRunning(false);

        MainActivity activity = launch();

        // Resume drops status and address and tells the user the service stopped.
        assertEquals(0, AppSettings.status);
        assertEquals("", AppSettings.address);
        assertEquals("Service is Stopped", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shown(activity, R.id.buttonOff));
        assertEquals("Off", text(activity, R.id.hintBottomTxt));
    }
}
