// Stand-in for the Facebook SDK's CallbackManager: turns the Facebook login screen's answer into
// the registered callback's onSuccess, onCancel or onError.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {

    /** Extras of the Intent that the Facebook login screen returns. */
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error_message";

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> loginCallback;

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    /**
     * Only the login request code is handled, and the outcome is read from plain user_id,
     * access_token and error_message extras, whereas the Facebook SDK reads its own result object
     * from the Intent.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
        } else if (data != null && data.hasExtra(EXTRA_USER_ID) && data.hasExtra(EXTRA_ACCESS_TOKEN)) {
            AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                    data.getStringExtra(EXTRA_USER_ID));
            AccessToken.setCurrentAccessToken(token);
            loginCallback.onSuccess(new LoginResult(token));
        } else {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            loginCallback.onError(new FacebookException(error == null ? "Login failed" : error));
        }
        return true;
    }
}
