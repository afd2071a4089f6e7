/*
 * An invisible launch activity that measures how far the screen notch reaches down from the top,
 * then starts U8UnityContext with that value in the "Height" intent extra and finishes itself. On
 * API 28 and later the measurement is done in a runnable posted to the decor view, because window
 * insets are only available once the view is attached. On older versions an OPPO system-feature
 * check picks between 1 and 0 instead of a pixel height. startGameActivity is where every branch
 * ends, once the value is known.
 */
package com.u8.sdk.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.u8.sdk.U8SDK;
import com.u8.sdk.U8UnityContext;
import com.u8.sdk.utils.PhoneNotch;

public class transparent  extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by its name, "transparent", at runtime, so no generated R class
        // is needed; getIdentifier returns 0 if no such layout exists.
        int layoutId = this.getResources().getIdentifier("transparent","layout", this.getPackageName());
        View transparentView = LayoutInflater.from(this).inflate(layoutId, null);
        // Window features must be requested before any content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(transparentView);
        Log.d(U8SDK.TAG,"启动透明窗口");
        // On API 28+ the start is deferred to the posted runnable, so this activity stays on
        // screen until the insets have been read.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            getAndroidPViewNotch(this);
        }else if(PhoneNotch.getOppoViewNotch(this)){
            startGameActivity(transparent.this,1);
        }else{
            startGameActivity(transparent.this,0);
        }
    }

    public static void getAndroidPViewNotch(final Activity context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final View decorView = context.getWindow().getDecorView();
                // Posting waits until the decor view is attached; before that getRootWindowInsets
                // would have no insets to return.
                decorView.post(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.P)
                    @Override
                    public void run() {
                        DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                        if (displayCutout == null) {
                            Log.e(U8SDK.TAG, "不是刘海屏");
                            startGameActivity(context,0);
                        } else {
                            Log.e(U8SDK.TAG, "刘海屏");
                            // This is the top safe inset in pixels; for example, a notch reaching
                            // 80 px down sends Height=80.
                            int Height = displayCutout.getSafeInsetTop();
                            startGameActivity(context,Height);
                            Log.e("TAG", "安全区域距离屏幕顶部的距离 SafeInsetTop:" + Height);

                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(U8SDK.TAG, "getAndroidPViewNotch ERROR: " + e.toString());
        }
    }

    /**
     * Both the static notch path and onCreate call this, so it takes the activity as a parameter
     * rather than using this.
     */
    private static void startGameActivity(Activity context,int Height)
    {
        try {
            Intent intent = new Intent(context, U8UnityContext.class);

            // The extra is 0 for no notch, 1 for the OPPO flag, or the pixel inset on API 28+.
            intent.putExtra("Height",Height);
            //开始转向游戏界面
            context.startActivity(intent);
            //关闭透明界面
            context.finish();
        }catch (Exception e) {
            // The activity is not finished on failure, so the transparent screen stays open.
            e.printStackTrace();
        }
    }
}
