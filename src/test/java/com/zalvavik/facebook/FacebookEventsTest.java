/*
 * Checks FacebookGn by launching the game and reading back what was logged under
 * AppEventsLogger.TAG. One test launches twice and counts the activation entries. One drives the
 * level and purchase calls and compares the latest entry after each. One probes checkApkExist with
 * an installed package name, an absent one and an empty one.
 */
package com.zalvavik.facebook;

import static com.u8.sdk.GameHost.lastLog;
import static com.u8.sdk.GameHost.launchGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.appevents.AppEventsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookEventsTest {

    @Test
    public void activationIsLoggedOnTheFirstRunOnly() {
        launchGame();
        launchGame();
        // Only messages that begin with the activation event name are counted, so the second
        // launch must add no entry of its own.
        long activations = ShadowLog.getLogsForTag(AppEventsLogger.TAG).stream()
                .filter(item -> item.msg.startsWith("fb_mobile_activate_app")).count();
        assertEquals(1, activations);
    }

    @Test
    public void gameEventsReachFacebook() {
        launchGame();
        FacebookGn facebook = FacebookGn.getInstance();
        facebook.Level("12", "level");
        assertEquals("fb_mobile_level_achieved {level=12}", lastLog(AppEventsLogger.TAG));
        facebook.GoPurchase("order-1", "3");
        // The price passed as the string "3" must arrive as the number 3.0, with the currency set
        // to USD.
        assertEquals("fb_mobile_initiated_checkout {_valueToSum=3.0, fb_content_id=order-1, fb_content_type=purchase, fb_currency=USD}",
                lastLog(AppEventsLogger.TAG));
        facebook.SuccessPurchase();
        assertEquals("fb_mobile_add_payment_info {fb_success=1}", lastLog(AppEventsLogger.TAG));
    }

    @Test
    public void checkApkExistLooksForTheInstalledPackage() {
        Activity game = launchGame();
        FacebookGn facebook = FacebookGn.getInstance();
        // Under Robolectric the game's own package counts as installed, so it must be found. The
        // empty name must give false rather than throw.
        assertTrue(facebook.checkApkExist(game, game.getPackageName()));
        assertFalse(facebook.checkApkExist(game, "com.example.not.installed"));
        assertFalse(facebook.checkApkExist(game, ""));
    }
}
