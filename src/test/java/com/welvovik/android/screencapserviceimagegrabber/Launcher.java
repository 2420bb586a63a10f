package com.welvovik.android.screencapserviceimagegrabber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, as Android's launcher would: Robolectric has created the application
 * named in the manifest, and the launcher intent of the package opens its activity. Run it with
 * mvn test -Dtest=Launcher to see what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    static MainActivity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(type, intent).setup().get();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        System.out.println("application: " + activity.getApplication().getClass().getSimpleName());
        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        System.out.println("IP line shown: " + shown(activity, R.id.inputTxt) + " " + ((TextView) activity.findViewById(R.id.inputTxt)).getText());
        System.out.println("on button shown: " + shown(activity, R.id.buttonOn));
        System.out.println("off button shown: " + shown(activity, R.id.buttonOff));
        System.out.println("hint: " + ((TextView) activity.findViewById(R.id.hintBottomTxt)).getText());
    }
}
