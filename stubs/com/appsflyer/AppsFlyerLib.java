// Stand-in for AppsFlyer's SDK: AppsFlyer's servers are not here, so each event is logged under TAG.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {

    public static final String TAG = "AppsFlyer";

    private static AppsFlyerLib instance;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, eventName + " " + new TreeMap<String, Object>(eventValues));
    }
}
