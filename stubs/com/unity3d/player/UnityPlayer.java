// Stand-in for Unity's player: the game is not here, so each message sent to it is logged under TAG.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "UnityGame";

    /**
     * Only logs here, whereas Unity calls the named method on the named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + " " + message);
    }
}
