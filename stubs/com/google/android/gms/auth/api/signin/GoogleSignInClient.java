// Stand-in for Google's sign-in client: the sign-in screen is Google Play services' own.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
    }

    /**
     * Returns nothing and only forgets the stored account, whereas Google's signOut returns a
     * Task.
     */
    public void signOut() {
        GoogleSignIn.setLastSignedInAccount(null);
    }
}
