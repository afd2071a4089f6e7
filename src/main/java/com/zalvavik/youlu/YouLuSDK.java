/*
 * Starts a login with Facebook, Google or Naver and turns its outcome into one JSON message for
 * the Unity game. login builds a single listener that captures the chosen type and hands it to the
 * matching provider. The provider calls onRet when it is done, and the listener posts the message
 * through U8SDK. The Naver flow is set up and run here, with its client values read from string
 * resources.
 */
package com.zalvavik.youlu;

import android.app.Activity;
import android.util.Log;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.GameUtil;
import com.zalvavik.facebook.FacebookGn;

import gsdk.zalvavik.google.GoogleGn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the login chooser: starts the login of one provider and sends its result to the
 * game as {"Callback_type":"Login","LoginType":..,"uid":..,"token":..,"success":..,"msg":..}.
 */
public class YouLuSDK {

    private static YouLuSDK instance;

    public static synchronized YouLuSDK getInstance() {
        if (instance == null) {
            instance = new YouLuSDK();
        }
        return instance;
    }

    /** The channel this build is published on, from the SdkChannel string. */
    public String getSdkChannel() {
        // Reads through the activity held by U8SDK, so setContext must already have run.
        return GameUtil.getStringFormResouse(U8SDK.getInstance().getContext(), "SdkChannel");
    }

    /** type is "facebook", "google" or "naver". */
    public void login(final String type) {
        Log.d(U8SDK.TAG, "YouLuSDK login " + type);
        // Posts through U8SDK on whatever thread the provider calls it from.
        LoginListener listener = new LoginListener() {
            @Override
            public void onRet(String uid, String token, boolean success, String msg) {
                JSONObject callbackJson = new JSONObject();
                try {
                    callbackJson.put("Callback_type", "Login");
                    callbackJson.put("LoginType", type);
                    callbackJson.put("uid", uid);
                    callbackJson.put("token", token);
                    callbackJson.put("success", success);
                    callbackJson.put("msg", msg);
                    U8SDK.getInstance().onCallbackData(callbackJson.toString());
                } catch (JSONException e) {
                    // If building the JSON fails, the game gets no message for this login.
                    e.printStackTrace();
                }
            }
        };
        // An unknown type starts nothing and sends no message, so the game never hears back.
        if ("facebook".equals(type)) {
            FacebookGn.getInstance().login(U8SDK.getInstance().getContext(), listener);
        } else if ("google".equals(type)) {
            GoogleGn.getInstance().GoogleLogin(listener);
        } else if ("naver".equals(type)) {
            naverLogin(listener);
        }
    }

    private void naverLogin(final LoginListener listener) {
        // The activity held by U8SDK is used for init, the login screen and the token reads.
        final Activity activity = U8SDK.getInstance().getContext();
        final OAuthLogin oAuthLogin = OAuthLogin.getInstance();
        // Initialised on every call with the client id, secret and name from string resources,
        // before the login screen starts.
        oAuthLogin.init(activity,
                GameUtil.getStringFormResouse(activity, "naver_client_id"),
                GameUtil.getStringFormResouse(activity, "naver_client_secret"),
                GameUtil.getStringFormResouse(activity, "naver_client_name"));
        oAuthLogin.startOauthLoginActivity(activity, new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                if (success) {
                    // uid is always empty on this path, so the game gets only the access token.
                    listener.onRet("", oAuthLogin.getAccessToken(activity), true, "success");
                } else {
                    // On failure, msg is the provider's last error description for this activity.
                    listener.onRet("", "", false, oAuthLogin.getLastErrorDesc(activity));
                }
            }
        });
    }
}
