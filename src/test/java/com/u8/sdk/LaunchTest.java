/*
 * Robolectric tests of the launch path and its helpers. The transparent launcher must start
 * U8UnityContext with the measured notch height and then finish. The game must pass that height on
 * to Unity, PhoneNotch must report only a real cutout, the Oppo check must follow its system
 * feature, and GameUtil must resolve resources by name.
 */
package com.u8.sdk;

import static com.u8.sdk.GameHost.lastGameMessage;
import static com.u8.sdk.GameHost.lastLog;
import static com.u8.sdk.GameHost.launchGame;
import static com.u8.sdk.GameHost.setCutout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.u8.sdk.activity.transparent;
import com.u8.sdk.utils.GameUtil;
import com.u8.sdk.utils.PhoneNotch;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsGameWithNotchHeight() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(transparent.class, launch).setup().get();
        // Idling the main looper runs anything the launcher posted before its started intents are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity removes the intent it returns, so the second read below sees only
        // the start that follows the cutout.
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(U8UnityContext.class.getName(), game.getComponent().getClassName());
        // With no cutout the launcher passes Height 0; the default -1 would show that the extra is
        // missing.
        assertEquals(0, game.getIntExtra("Height", -1));
        assertTrue(launcher.isFinishing());

        // After an 80-pixel cutout is set, measuring again must produce a second start that
        // carries Height 80.
        setCutout(launcher, 80);
        transparent.getAndroidPViewNotch(launcher);
        shadowOf(Looper.getMainLooper()).idle();
        game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(80, game.getIntExtra("Height", -1));

        // Starting the game with that intent must send the height to Unity as a ViewNotch message.
        Robolectric.buildActivity(U8UnityContext.class, game).setup();
        assertEquals("{\"Callback_type\":\"ViewNotch\",\"Height\":80}", lastGameMessage().toString());
    }

    @Test
    public void phoneNotchReportsOnlyACutout() throws Exception {
        Activity game = launchGame();
        // Whatever the launch logged, possibly null, is the baseline: with no cutout, the notch
        // check must log nothing new.
        String launchMessage = lastLog(UnityPlayer.TAG);
        PhoneNotch.getAndroidPViewNotch(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(launchMessage, lastLog(UnityPlayer.TAG));

        // Once a 60-pixel cutout exists, the same check must send a message whose Height is 60.
        setCutout(game, 60);
        PhoneNotch.getAndroidPViewNotch(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, lastGameMessage().getInt("Height"));
    }

    @Test
    public void oppoNotchFollowsTheSystemFeature() {
        Activity game = launchGame();
        assertFalse(PhoneNotch.getOppoViewNotch(game));
        // The check follows only this system feature: false without it, true once the package
        // manager reports it.
        shadowOf(game.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(PhoneNotch.getOppoViewNotch(game));
    }

    @Test
    public void gameUtilFindsResourcesByName() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(R.layout.login_activity, GameUtil.getLayoutId(app, "login_activity"));
        assertEquals(R.id.btn_naver, GameUtil.getViewID(app, "btn_naver"));
        assertEquals("1", GameUtil.getStringFormResouse(app, "naverLogin"));
        // A missing string gives id 0 from getStringId, while getStringFormResouse throws
        // Resources.NotFoundException for it.
        assertEquals(0, GameUtil.getStringId(app, "no_such_string"));
        assertThrows(Resources.NotFoundException.class, () -> GameUtil.getStringFormResouse(app, "no_such_string"));
    }
}
