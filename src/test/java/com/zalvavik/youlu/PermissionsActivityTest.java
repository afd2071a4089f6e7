/*
 * Covers the result codes PermissionsActivity finishes with for the camera permission. open
 * launches the game and has it start PermissionsActivity for a result with request code 7. It then
 * builds that screen from the Intent that was started. Tests either grant the permission
 * beforehand, answer the system request with a grant or a denial, or press buttons on the dialogs
 * the screen shows.
 */
package com.zalvavik.youlu;

import static com.u8.sdk.GameHost.launchGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /**
     * Set by open, so exitOnTheFirstDialogClosesTheGame can check the game that open launched.
     */
    private Activity game;

    private PermissionsActivity open() {
        game = launchGame();
        PermissionsActivity.startActivityForResult(game, 7, CAMERA);
        // Building the screen from the started Intent gives it the extras that
        // startActivityForResult put there, just as a real launch would.
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // A click may post its work, so idling the main looper runs that work before the test
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedPermissionsAnswerAtOnce() {
        // When the permission is granted before open, setup has nothing to ask and must finish at
        // once with PERMISSIONS_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        PermissionsActivity screen = open();
        assertTrue(screen.isFinishing());
        assertEquals(PermissionsActivity.PERMISSIONS_GRANTED, shadowOf(screen).getResultCode());
    }

    @Test
    public void setupRequestsAndAGrantAnswersGranted() {
        PermissionsActivity screen = open();
        // The positive button of the first dialog is what makes the screen request the permission
        // from the system.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CAMERA[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        screen.onRequestPermissionsResult(0, CAMERA, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
        assertEquals(PermissionsActivity.PERMISSIONS_GRANTED, shadowOf(screen).getResultCode());
    }

    @Test
    public void aDenialOffersSettingsOrAnswersDenied() {
        PermissionsActivity screen = open();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        screen.onRequestPermissionsResult(0, CAMERA, new int[] {PackageManager.PERMISSION_DENIED});
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());

        click(DialogInterface.BUTTON_POSITIVE);
        // Positive on the denial dialog opens this app's details page in Settings. The screen
        // stays open, so its negative button can still be pressed afterwards.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
        assertEquals(PermissionsActivity.PERMISSIONS_DENIED, shadowOf(screen).getResultCode());
    }

    @Test
    public void exitOnTheFirstDialogClosesTheGame() {
        open();
        // Negative on the first dialog must finish the game Activity itself, not only the
        // permissions screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(game.isFinishing());
    }
}
