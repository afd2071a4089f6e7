/*
 * Forwards a named event and its values to AppsFlyer. Each call logs the event against whatever
 * activity U8SDK holds at that moment, so setContext must already have run.
 */
package com.zalvavik.AppsFlyer;

import com.appsflyer.AppsFlyerLib;
import com.u8.sdk.U8SDK;

import java.util.Map;

/**
 * Hands in-app events to AppsFlyer.
 */
public class AppsFlyerGn {

    private static AppsFlyerGn instance;

    public static synchronized AppsFlyerGn getInstance() {
        if (instance == null) {
            instance = new AppsFlyerGn();
        }
        return instance;
    }

    public void trackEvent(String eventName, Map<String, Object> eventValues) {
        AppsFlyerLib.getInstance().logEvent(U8SDK.getInstance().getContext(), eventName, eventValues);
    }
}
