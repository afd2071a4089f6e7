// Stand-in for the Naver login SDK: it signs in with the Naver account that the device's
// AccountManager holds, using the token that account granted to this app's client id.
package com.nhn.android.naverlogin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

public class OAuthLogin {

    public static final String ACCOUNT_TYPE = "com.nhn.android.naver";

    private static OAuthLogin instance;

    private String clientId;
    private String accessToken;
    private String lastErrorDesc;

    public static synchronized OAuthLogin getInstance() {
        if (instance == null) {
            instance = new OAuthLogin();
        }
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
    }

    /**
     * Calls the handler at once with the device's stored token, whereas the Naver SDK opens its
     * login screen and calls the handler when that finishes.
     */
    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        AccountManager accountManager = AccountManager.get(activity);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        accessToken = null;
        if (accounts.length == 0) {
            lastErrorDesc = "no Naver account on this device";
        } else {
            accessToken = accountManager.peekAuthToken(accounts[0], clientId);
            lastErrorDesc = accessToken == null ? "no token for client " + clientId : "";
        }
        handler.run(accessToken != null);
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }
}
