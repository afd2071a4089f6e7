/*
 * Helpers shared by the Robolectric tests. They start U8UnityContext the way the launcher does,
 * read back what the game was sent from the logs, fake a display cutout, and pump the main looper
 * while background threads finish. Tests call startGame or launchGame first, add setCutout when
 * they need a notch, and read results with lastLog or lastGameMessage.
 */
package com.u8.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.ViewRootImpl;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the game activity as the launcher starts it, and what the game received. */
public class GameHost {

    /**
     * Builds the activity with the Height extra and drives it through setup, so onCreate and the
     * SDK setup have already run when this returns.
     */
    public static ActivityController<U8UnityContext> startGame(int height) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), U8UnityContext.class).putExtra("Height", height);
        return Robolectric.buildActivity(U8UnityContext.class, intent).setup();
    }

    /**
     * Height 0, which the launcher passes when it finds no cutout.
     */
    public static U8UnityContext launchGame() {
        return startGame(0).get();
    }

    /** The last line logged under tag, or null. */
    public static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    public static JSONObject lastGameMessage() throws JSONException {
        String message = lastLog(UnityPlayer.TAG);
        // Everything after the first space is parsed, so a line with no space is parsed whole
        // (indexOf gives -1 and the substring starts at 0). With no line logged, message is null
        // and the call throws.
        return new JSONObject(message.substring(message.indexOf(' ') + 1));
    }

    /** Gives the activity's window a display cutout whose safe inset at the top is top pixels. */
    public static void setCutout(Activity activity, int top) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        // The cutout's safe inset is top pixels at the top, with a bounding rectangle 100 wide and
        // top high at the top-left. For example, top 80 gives Rect(0, 0, 100, 80).
        root.getInsetsController().getState().setDisplayCutout(
                new DisplayCutout(Insets.of(0, top, 0, 0), null, new Rect(0, 0, 100, top), null, null));
        // getWindowInsets(boolean) is hidden API, hence the reflective call. Passing true asks the
        // root to rebuild its insets, so later reads see the new cutout.
        ReflectionHelpers.callInstanceMethod(root, "getWindowInsets",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    /** Runs the main looper until done holds, while worker threads go on. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of idling plus a 10 ms sleep, so roughly 10 s of waiting before the
        // assertion fails. The sleep gives worker threads time to post.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
