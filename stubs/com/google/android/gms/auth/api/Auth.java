// Stand-in for Google Play services' Auth API: reads the account that the sign-in screen returns.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public class Auth {

    /** Extras of the Intent that the sign-in screen returns. */
    public static final String EXTRA_ACCOUNT_ID = "googleSignInAccountId";
    public static final String EXTRA_ID_TOKEN = "googleSignInIdToken";

    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        /**
         * Builds the account from two string extras, whereas Google Play services puts a parcelled
         * account and Status in the Intent.
         */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return new GoogleSignInResult(null, "Status{statusCode=SIGN_IN_CANCELLED}");
            }
            String id = data.getStringExtra(EXTRA_ACCOUNT_ID);
            if (id == null) {
                return new GoogleSignInResult(null, "Status{statusCode=SIGN_IN_FAILED}");
            }
            GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN));
            GoogleSignIn.setLastSignedInAccount(account);
            return new GoogleSignInResult(account, "Status{statusCode=SUCCESS}");
        }
    }
}
