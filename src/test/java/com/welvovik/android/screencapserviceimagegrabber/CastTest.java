/*
 * Robolectric tests that drive a whole cast from the main screen: scan for receivers, pick one,
 * pick quality, grant capture consent, then watch ScreencapService talk to a TestHost on this
 * machine. setUp points Wi-Fi's DHCP info at loopback so the scan can reach TestHost, then
 * launches MainActivity. The helpers chain: scan feeds pickReceiverWithHighQuality, whose capture
 * request feeds allowCapture, while cast skips the scan by writing AppSettings directly. Work
 * happens on other threads, so tests wait with until and with receiver.await, whose result is the
 * receiver's message starting with the given prefix.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import static com.welvovik.android.screencapserviceimagegrabber.Launcher.launch;
import static com.welvovik.android.screencapserviceimagegrabber.Launcher.shown;
import static com.welvovik.android.screencapserviceimagegrabber.MainActivityTest.text;
import static com.welvovik.android.screencapserviceimagegrabber.TestHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The cast from the main screen, with the receiver stand-in as the PC, on a 1080x1920 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CastTest {
    /**
     * Application context used to reach the system services whose shadows the tests configure,
     * such as Wi-Fi and sensors.
     */
    final Context app = RuntimeEnvironment.getApplication();
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the DHCP setup and launch, so the activity starts against the reset host
        // state.
        TestHost.reset();
        // This machine stands for the Wi-Fi network: 127.0.0.1 with a netmask of 255.255.255.255.
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds the address with its first octet in the low byte: 0x0100007F read from
        // the low end is 7F,00,00,01, that is 127.0.0.1.
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // Launched only after the Wi-Fi shadow is configured.
        activity = launch();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * String.valueOf gives "null" for an untitled dialog, so the title comparisons in scan never
     * throw on it.
     */
    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** A tap on a dialog button, whose listener runs from the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without idling, the click listener would not yet have run when the caller checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the off button and waits for the scan's answer. */
    AlertDialog scan() throws InterruptedException {
        // In the off state this button starts a scan, and the searching dialog shows at once.
        activity.findViewById(R.id.buttonOff).performClick();
        assertEquals("Searching for devices", title(latestDialog()));
        // The answer comes from another thread, so the title is polled until it becomes the device
        // list or the not-found message.
        until(() -> !title(latestDialog()).equals("Searching for devices"));
        return latestDialog();
    }

    /** Scans, picks the receiver, chooses High and OK: returns the capture request. */
    ShadowActivity.IntentForResult pickReceiverWithHighQuality() throws InterruptedException {
        // Item 0 is the only entry when one TestHost answers, as scanListsTheReceiverOnce checks.
        shadowOf(scan()).clickOnItem(0);
        AlertDialog quality = latestDialog();
        assertEquals("Video Quality", title(quality));
        // Medium, index 1, is preselected, matching the default scale of 1.
        assertEquals(1, quality.getListView().getCheckedItemPosition());
        // Index 2 is High; the stored scale becomes 2.
        shadowOf(quality).clickOnItem(2);
        press(quality, DialogInterface.BUTTON_POSITIVE);
        // OK leads to startActivityForResult with the capture consent request, which is read back
        // here.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The system's part once the user allowed the capture: the service that MainActivity started. */
    ServiceController<ScreencapService> allowCapture(Intent captureRequest, TestHost receiver) throws Exception {
        // Delivers RESULT_OK with TestHost's consent data, as the system would after the user
        // agrees, and MainActivity then starts the service.
        shadowOf(activity).receiveResult(captureRequest, Activity.RESULT_OK, TestHost.consent());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreencapService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the service is built and given the recorded
        // intent here.
        ServiceController<ScreencapService> service = Robolectric.buildService(ScreencapService.class, started).create().startCommand(0, 1);
        // Tells TestHost the service runs, the fact the activity checks on resume, as
        // castingStateWithoutServiceResetsOnResume shows.
        TestHost.setServiceRunning(true);
        // The config message reaching the receiver shows the session is up.
        receiver.await("config ");
        // The on button appears only once the activity learns of the started cast, which happens
        // off the test thread.
        until(() -> shown(activity, R.id.buttonOn));
        return service;
    }

    /** A cast to the receiver at High quality, started without a scan. */
    ServiceController<ScreencapService> cast(TestHost receiver) throws Exception {
        // Writes what the pickers would store, skipping the scan and dialogs.
        AppSettings.address = "127.0.0.1";
        AppSettings.scale = 2;
        Intent request = WelvovikApplication.getInstance().getScreenImageGrabber().createCaptureIntent();
        // 179 is the request code the activity handles as capture consent, the same one
        // pickingTheReceiverStoresItAndAsksForCapture sees.
        activity.startActivityForResult(request, 179);
        return allowCapture(request, receiver);
    }

    /**
     * Reads the grabber's listener reflectively; during a cast it holds the VideoLib that gets
     * frames, and it is null while none is set.
     */
    static VideoLib encoder() {
        Object grabber = WelvovikApplication.getInstance().getScreenImageGrabber();
        return (VideoLib) ReflectionHelpers.getField(grabber, "listener");
    }

    @Test
    public void scanListsTheReceiverOnce() throws Exception {
        // try-with-resources closes the host at the end, even when an assertion fails.
        try (TestHost receiver = new TestHost()) {
            AlertDialog devices = scan();
            assertEquals("Device list", title(devices));
            // One entry only: the ID is shown in upper case, while AppSettings.label later stores
            // it as 0a0b.
            assertArrayEquals(new CharSequence[] { "ID: 0A0B (IP:127.0.0.1)" }, shadowOf(devices).getItems());

            press(devices, DialogInterface.BUTTON_NEGATIVE);
            assertFalse(devices.isShowing());
        }
    }

    @Test
    public void scanWithoutReceiverSaysNotFound() throws Exception {
        // No TestHost is opened, so nothing answers the scan.
        assertEquals("Not found!", shadowOf(scan()).getMessage().toString());
        assertTrue(shown(activity, R.id.buttonOff));
    }

    @Test
    public void pickingTheReceiverStoresItAndAsksForCapture() throws Exception {
        try (TestHost receiver = new TestHost()) {
            ShadowActivity.IntentForResult request = pickReceiverWithHighQuality();
            // Picking stores address, label and scale before consent is asked.
            assertEquals("127.0.0.1", AppSettings.address);
            assertEquals("0a0b", AppSettings.label);
            assertEquals(2, AppSettings.scale);
            assertEquals(179, request.requestCode);

            // Cancel in the quality dialog drops the picked receiver.
            activity.deviceDialog.show();
            // The same device dialog is shown again, and clicking it opens a new quality dialog,
            // fetched as the latest.
            shadowOf(activity.deviceDialog).clickOnItem(0);
            press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
            assertEquals("", AppSettings.address);
        }
    }

    @Test
    public void refusedConsentStartsNothing() throws Exception {
        // A receiver is set, so only the refusal keeps the service from starting.
        AppSettings.address = "127.0.0.1";
        // RESULT_CANCELED with null data is what a dismissed consent screen returns.
        activity.onActivityResult(179, Activity.RESULT_CANCELED, null);

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(0, AppSettings.status);
        assertEquals("Off", text(activity, R.id.hintBottomTxt));
    }

    @Test
    public void castSendsTheScreenToTheReceiver() throws Exception {
        try (TestHost receiver = new TestHost()) {
            ServiceController<ScreencapService> service = allowCapture(pickReceiverWithHighQuality().intent, receiver);

            // Pins the exact config text the receiver gets for High quality on this 1080x1920
            // screen.
            assertEquals("config 450 800 992 558 mode 0", receiver.await("config "));
            assertEquals("CastToPC", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
            // A wake lock is held for as long as the cast runs.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals("IP: 127.0.0.1", text(activity, R.id.inputTxt));
            assertEquals("On", text(activity, R.id.hintBottomTxt));

            // The encoder must be installed and running before a frame is fed to it.
            until(() -> encoder() != null && encoder().isRunning());
            // A full-size frame goes to the encoder directly, not through the ImageReader.
            encoder().OnImageAvailable(new TestHost.Frame(1080, 1920));
            // RTP packets at the receiver show the frame was encoded and sent.
            receiver.await("rtp packets ");
            // Destroying the service ends the cast so its threads stop before the next test.
            service.destroy();
        }
    }

    @Test
    public void rotationSendsSetPacketAndRestartsCaptureAtNewSize() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // An accelerometer is added so sensor events can reach the listeners registered for it.
        shadowOf(sensors).addSensor(accelerometer);
        try (TestHost receiver = new TestHost()) {
            ServiceController<ScreencapService> service = cast(receiver);
            VideoLib before = encoder();
            until(() -> before.isRunning());

            // Android turns the display: landscape size, rotation 90.
            RuntimeEnvironment.setQualifiers("+land");
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
            // The sensor event sets off the check, and the display's new rotation is already in
            // place by then.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.8f, 0, 0 }).build());

            // Surface.ROTATION_90 has the value 1, so the receiver gets rotation 1.
            assertEquals("set rotation 1 sequence 1", receiver.await("set "));
            // Capture restarts with a new VideoLib, so the wait is for a different instance that
            // is running.
            until(() -> { VideoLib now = encoder(); return now != null && now != before && now.isRunning(); });
            // Width 1920 shows the new encoder took the landscape size, the portrait 1080x1920
            // turned.
            assertEquals(1920, (int) ReflectionHelpers.getField(encoder(), "imgWidth"));
            service.destroy();
        }
    }

    @Test
    public void onButtonStopsTheCast() throws Exception {
        try (TestHost receiver = new TestHost()) {
            ServiceController<ScreencapService> service = cast(receiver);
            // Taken before the stop, since destroying the service releases it.
            PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

            activity.findViewById(R.id.buttonOn).performClick();
            assertEquals(ScreencapService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
            // Robolectric only records the stop, and destroy runs the teardown that sends stop and
            // releases the lock.
            service.destroy();

            receiver.await("stop");
            assertFalse(wakeLock.isHeld());
            assertEquals(0, AppSettings.status);
            assertEquals("", AppSettings.address);
            until(() -> shown(activity, R.id.buttonOff));
            assertEquals("Off", text(activity, R.id.hintBottomTxt));
        }
    }

    @Test
    public void serviceWithoutProjectionStillReleasesItsLocks() {
        // No application instance: the service makes no projection.
        ReflectionHelpers.setStaticField(WelvovikApplication.class, "instance", null);
        // Only created, never started: the wake lock is already taken during create.
        ServiceController<ScreencapService> service = Robolectric.buildService(ScreencapService.class).create();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        service.destroy();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void receiverStopEndsTheCast() throws Exception {
        try (TestHost receiver = new TestHost()) {
            ServiceController<ScreencapService> service = cast(receiver);

            // The receiver sends stop over the control connection, and the service then stops
            // itself.
            receiver.type("stop");
            until(() -> shadowOf(service.get()).isStoppedBySelf());
            // stopSelf is only recorded, so destroy runs the service's teardown.
            service.destroy();
            // The activity hears of the stop asynchronously, through MainActivityHandler's message
            // 6, and shows the stopped message.
            until(() -> "Service is Stopped".equals(String.valueOf(shadowOf(latestDialog()).getMessage())));
            assertEquals(0, AppSettings.status);
            assertTrue(shown(activity, R.id.buttonOff));
            assertEquals("Off", text(activity, R.id.hintBottomTxt));
        }
    }
}
