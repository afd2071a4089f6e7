/*
 * Runs the whole app inside Robolectric, starting from the launch Intent that the package manager
 * resolves for this package. Each Activity named by an Intent is built, set up and given a drained
 * main looper, and then the loop follows the next Activity that it started. The loop ends once an
 * Activity starts nothing. Every log entry under UnityPlayer.TAG is then printed.
 */
package com.u8.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, with Robolectric as its host: launches the manifest's launcher, follows the
 * activity it starts and prints what the game received. Run it with mvn -B test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            System.out.println("Starting " + intent.getComponent().getClassName());
            // setup() takes the Activity through create, start and resume. If the named class is
            // not an Activity, asSubclass throws ClassCastException.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Idling runs work posted during setup, so an Activity that starts the next one from a
            // posted task is still followed.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the Intent from the shadow's queue and gives null
            // when nothing was started, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("The game received: " + item.msg);
        }
    }
}
