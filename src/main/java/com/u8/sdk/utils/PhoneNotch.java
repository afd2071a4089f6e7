/*
 * Detects screen notches and reports the top safe inset to the SDK as a JSON message. On API 28+
 * getAndroidPViewNotch reads the display cutout from a runnable posted to the decor view. When a
 * cutout exists, it hands the inset to Callback, which wraps it in JSON and passes it to
 * U8SDK.onCallbackData. getOppoViewNotch is a separate synchronous check of an OPPO system
 * feature.
 */
package com.u8.sdk.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;

import com.u8.sdk.U8SDK;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNotch
{


    public static void getAndroidPViewNotch(final Activity context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final View decorView = context.getWindow().getDecorView();
                // Insets only exist once the view is attached, so the read is posted rather than
                // done immediately.
                decorView.post(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.P)
                    @Override
                    public void run() {
                        DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                        // With no cutout nothing is sent, so listeners get no message at all
                        // rather than a zero height.
                        if (displayCutout == null) {
                            Log.e(U8SDK.TAG, "不是刘海屏");
                        } else {
                            Log.e(U8SDK.TAG, "刘海屏");
                            int Height = displayCutout.getSafeInsetTop();
                            Callback(Height);
                            Log.e("TAG", "安全区域距离屏幕顶部的距离 SafeInsetTop:" + Height);

                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(U8SDK.TAG, "getAndroidPViewNotch ERROR: " + e.toString());
        }

    }

    public static Boolean getOppoViewNotch(Activity context)  {

        // This only tests whether the package manager reports the feature; it gives no height.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");

    }
    public static void Callback(int Height)
    {
        // For an inset of 80 px the message is {"Callback_type":"ViewNotch","Height":80}.
        JSONObject CallbackJson = new JSONObject();
        try {
            CallbackJson.put("Callback_type", "ViewNotch");
            CallbackJson.put("Height", Height);

            U8SDK.getInstance().onCallbackData(CallbackJson.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
