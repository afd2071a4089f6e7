// Stand-in for Facebook app events: Facebook's servers are not here, so each event is logged under TAG.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class AppEventsLogger {

    public static final String TAG = "FacebookAppEvents";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, new Bundle());
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Bundle event = new Bundle(parameters);
        event.putDouble("_valueToSum", valueToSum);
        logEvent(eventName, event);
    }

    /**
     * Only writes the event to the Android log, whereas Facebook's logger queues events and sends
     * them to Facebook's servers.
     */
    public void logEvent(String eventName, Bundle parameters) {
        TreeMap<String, Object> values = new TreeMap<String, Object>();
        for (String key : parameters.keySet()) {
            values.put(key, parameters.get(key));
        }
        Log.i(TAG, eventName + " " + values);
    }
}
