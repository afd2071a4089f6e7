/*
 * Keeps one process-wide instance that remembers the game's activity and forwards JSON strings to
 * the Unity game. U8UnityContext stores itself here in onCreate, so getContext and runOnMainThread
 * only work after that, and every callback goes to the same GameObject and method.
 */
package com.u8.sdk;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Holds the game's activity and hands SDK results to the Unity game.
 */
public class U8SDK {

    public static final String TAG = "U8SDK";

    /** The GameObject and method in the game that receive every callback. */
    public static final String CALLBACK_GAME_OBJECT = "U8SDKCallback";
    public static final String CALLBACK_METHOD = "OnCallbackData";

    private static U8SDK instance;

    /**
     * Null until setContext runs. The login, event and permission code reads the activity back
     * from here.
     */
    private Activity context;

    public static synchronized U8SDK getInstance() {
        if (instance == null) {
            instance = new U8SDK();
        }
        return instance;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public Activity getContext() {
        return context;
    }

    public void runOnMainThread(Runnable runnable) {
        // Needs setContext first, because context is null until then.
        context.runOnUiThread(runnable);
    }

    public void onCallbackData(String json) {
        UnityPlayer.UnitySendMessage(CALLBACK_GAME_OBJECT, CALLBACK_METHOD, json);
    }
}
