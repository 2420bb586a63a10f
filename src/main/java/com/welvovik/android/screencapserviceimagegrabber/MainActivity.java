/*
 * Main screen for starting and stopping a screen cast to a discovered server. The off button runs
 * a device search, then the device and quality dialogs, then the screen-capture permission
 * request. A successful result in onActivityResult starts the image grabber, and toggleService
 * then starts ScreencapService and a StartServiceTask. The on button calls toggleService again to
 * stop. The Popup states mark a start, stop or search in progress and block new ones through
 * isBusy, while onResume checks that the service still runs and registers StopEventReceiver for
 * failure broadcasts.
 */
package com.welvovik.android.screencapserviceimagegrabber;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvovik.android.screencapserviceimagegrabber.MediaCapture.ScreenImageGrabber;
import com.welvovik.android.screencapserviceimagegrabber.Server.ServerDiscovery;

/**
 * Main screen. Start/stop state lives in the static AppSettings fields: status is 1 while the
 * capture service should run and 0 otherwise.
 */
public class MainActivity extends AppCompatActivity {
    //--- Members / Attributes ---
    ServerDiscovery discovery = new ServerDiscovery();
    /**
     * Both task fields are kept so that StopEventReceiver can cancel a pending start or stop.
     */
    StartServiceTask startTask;
    StopServiceTask stopTask;
    /**
     * Shared through WelvovikApplication, so a recreated activity reuses the same grabber.
     */
    ScreenImageGrabber imageGrabber;
    //--- Private / Protected  ---
    private Toolbar toolbar;
    /**
     * Receives the commands passed to sendToHandler, such as 6 from StopEventReceiver.
     */
    private final MainActivityHandler handler = new MainActivityHandler(this);
    private TextView ipText;
    private ImageButton onButton;
    private ImageButton offButton;
    private TextView hintText;
    private StopEventReceiver stopReceiver;
    //--- State Management ---
    private ServiceState state = ServiceState.Stop;
    //--- Dialogs and video quality ---
    AlertDialog deviceDialog;
    AlertDialog qualityDialog;
    /**
     * Row index 0 to 2 of the quality dialog, set by QualitySelectListener and copied to
     * AppSettings.scale on OK.
     */
    int qualityIndex = 1;

    /**
     * The stored index is later passed to VideoLib.setQuality by toggleService before a start.
     */
    synchronized void setResolution (int val) {
        AppSettings.scale = val;
    }
    /**
     * Only records the state; the views change only through applyState.
     */
    synchronized void setState(ServiceState newState) {
        if (this.state != newState)
        {
            this.state = newState;
        }
    }
    final synchronized void setServerInfo(String address, String label)
    {
        AppSettings.address = address;
        AppSettings.label = label;
    }
    /**
     * Wraps the command in a pooled Message, and any exception while sending is swallowed.
     */
    synchronized void sendToHandler(int cmd) {
        Message message = Message.obtain();
        message.what = cmd;
        try {
            if (handler != null) {
                handler.sendMessage(message);
            }
        } catch (Exception e) {}
    }
    /**
     * Each of the four states hits one branch: both playing states show the on button and the IP,
     * and both stop states show the off button.
     */
    void applyState (ServiceState newState) {
        setState(newState);

        if (state.equals(ServiceState.Playing) || state.equals(ServiceState.Playing_Popup)) {
            ipText.setVisibility(View.VISIBLE);
            ipText.setText("IP: " + AppSettings.address);
            updateButtons(true);
        }
        else if (state.equals(ServiceState.Stop) || state.equals(ServiceState.Stop_Popup)) {
            ipText.setVisibility(View.GONE);
            updateButtons(false);
        }
    }
    /**
     * Also copies the current address into the application, where ScreencapService reads it when
     * it builds the projection.
     */
    private synchronized void setRunning(boolean isRunning) {
        if (isRunning)
            AppSettings.status = 1;
        else
            AppSettings.status = 0;

        if (WelvovikApplication.getInstance() != null)
            WelvovikApplication.getInstance().setServerIp(AppSettings.address);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 179 is the request code that QualityConfirmListener uses for the capture intent; when
        // startProjection returns false, nothing starts.
        if (requestCode == 179)
        {
            if (imageGrabber.startProjection(resultCode, intent)) {
                //Start the image acquisition service
                imageGrabber.start(getApplicationContext());
                // Status is still 0 after the dialogs, so this call takes the start branch.
                toggleService();
            }
        }
    }
    private void updateButtons(boolean isOpen) {
        if (isOpen) {
            onButton.setVisibility(View.VISIBLE);
            offButton.setVisibility(View.GONE);
            hintText.setText("On");
        }
        else
        {
            onButton.setVisibility(View.GONE);
            offButton.setVisibility(View.VISIBLE);
            hintText.setText("Off");
        }
    }
    /**
     * Not cancelable, so only OK closes the message.
     */
    AlertDialog createMessageDialog(String toDisplay) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(toDisplay).setCancelable(false).setPositiveButton("OK", new DismissListener(this));
        return dialogBuilder.create();
    }
    /**
     * Only runs when not busy. The Popup state it sets blocks further toggles and scans until
     * another applyState replaces it.
     */
    final synchronized void toggleService() {
        //If no actual start/stop in progress
        if (!isBusy())
        {
            //If started, stop it
            if (AppSettings.status > 0)
            {
                applyState(ServiceState.Stop_Popup);
                // Clears the address and sets status to 0 before the service is stopped; the
                // application's server IP becomes empty too.
                resetState();
                try {stopService(new Intent(this, ScreencapService.class));} catch (Exception e) {}
                stopTask = new StopServiceTask(this);
                stopTask.execute();
            }
            else
            {
                //If nothing started, start it
                //Apply video quality
                VideoLib.setQuality(AppSettings.scale);
                applyState(ServiceState.Playing_Popup);
                // Sets status and hands the server address to the application before the service
                // starts and reads it.
                setRunning(true);
                //Try to launch screen capture service
                try {
                    Intent intent = new Intent(this, ScreencapService.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(intent);
                }
                catch (Exception e) {}
                startTask = new StartServiceTask(this);
                startTask.execute();
            }
        }
    }
    /**
     * Quality goes back to 1, the address and label become empty, and status becomes 0.
     */
    final synchronized void resetState() {
        setResolution(1);
        setServerInfo("","");
        setRunning(false);
    }
    /**
     * True only in the two Popup states.
     */
    final boolean isBusy() {
        return ((state.equals(ServiceState.Playing_Popup) || state.equals(ServiceState.Stop_Popup)));
    }
    public final void onServiceStopped() {
        applyState(ServiceState.Stop);
        createMessageDialog("Service is Stopped").show();
    }
    //--- Main Methods ---
    @Override
    public void onBackPressed()
    {
        // Back is swallowed while status is 1, so the screen is not closed during a cast.
        if (AppSettings.status == 1)
            return;
        else
            super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        //--- Bind UI Elements ---
        ipText = findViewById(R.id.inputTxt);
        onButton = findViewById(R.id.buttonOn);
        offButton = findViewById(R.id.buttonOff);
        hintText = findViewById(R.id.hintBottomTxt);
        // The off button shows when stopped and starts a search; the on button shows while playing
        // and stops through toggleService.
        offButton.setOnClickListener(new ScanClickListener(this));
        onButton.setOnClickListener(new StartClickListener(this));

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("CastToPC");
        setSupportActionBar(toolbar);

        //--- Restore application state ---
        if (savedInstanceState != null) {
            AppSettings.scale = savedInstanceState.getInt("ResolutionSettingTmp", 1);
            AppSettings.address = savedInstanceState.getString("ServerIP", "");
            AppSettings.label = savedInstanceState.getString("DeviceID", "");
            AppSettings.status = savedInstanceState.getInt("Status", 0);
        }

        // Creates the grabber once and stores it in the application; without an application
        // instance it stays null, and QualityConfirmListener then sends no capture request.
        if (WelvovikApplication.getInstance() != null) {
            imageGrabber = WelvovikApplication.getInstance().getScreenImageGrabber();
            if (imageGrabber == null)
            {
                imageGrabber = new ScreenImageGrabber();
                imageGrabber.initProjectionManager(getApplicationContext());
                WelvovikApplication.getInstance().setScreenImageGrabber(imageGrabber);
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so a receiver is registered only while the
        // screen is resumed.
        if (stopReceiver != null) {
            unregisterReceiver(stopReceiver);
            stopReceiver = null;
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        // Becomes true when status says running but ScreencapService is not among the running
        // services, for example after the system ends it.
        boolean serviceShutdown = false;
        //--- If service is initialized ---
        if (AppSettings.status > 0)
        {
            //--- Check if service is alive ---
            boolean isCastService = false;

            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ScreencapService.class.getName().equals(service.service.getClassName()))
                    isCastService = true;
            }
            //--- Reset states and close interface if service isn't there ---
            serviceShutdown = !isCastService;
        }
        if (serviceShutdown) {
            resetState();
            createMessageDialog("Service is Stopped").show();
        }
        else
        {
            // Rewrites status unchanged and refreshes the application's server IP from the
            // address.
            setRunning(AppSettings.status > 0);
        }
        // status may have just been reset above, so the displayed state is recomputed from it.
        applyState((AppSettings.status > 0) ? ServiceState.Playing : ServiceState.Stop);
        // The action matches the broadcast that ScreencapService.onProjectionError sends.
        stopReceiver = new StopEventReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("screencapservice.ACTION");
        registerReceiver(stopReceiver, intentFilter);

        super.onResume();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //Save static info
        outState.putInt("ResolutionSettingTmp", AppSettings.scale);
        // These keys must match the ones read in onCreate.
        outState.putString("ServerIP", AppSettings.address);
        outState.putString("DeviceID", AppSettings.label);
        outState.putInt("Status", AppSettings.status);

        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
