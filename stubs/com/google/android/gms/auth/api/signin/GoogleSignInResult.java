// Stand-in for the result of a Google sign-in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;
    private final String status;

    public GoogleSignInResult(GoogleSignInAccount account, String status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    /**
     * A text status here, whereas Google's getStatus returns a Status object.
     */
    public String getStatus() {
        return status;
    }
}
