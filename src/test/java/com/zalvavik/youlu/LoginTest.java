/*
 * Drives each login path from the chooser screen to the JSON message that the game receives.
 * choose builds ChooseLoginTypeActivity, checks that the Naver button is shown and clicks one
 * provider's button. For Facebook and Google, the tests answer the request that the game Activity
 * started through onActivityResult. assertLogin then reads the game's last message. Naver login
 * depends only on an account of OAuthLogin.ACCOUNT_TYPE being held by AccountManager.
 */
package com.zalvavik.youlu;

import static com.u8.sdk.GameHost.lastGameMessage;
import static com.u8.sdk.GameHost.launchGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.nhn.android.naverlogin.OAuthLogin;
import com.u8.sdk.R;
import com.zalvavik.facebook.FacebookGn;

import gsdk.zalvavik.google.GoogleGn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The Google path must start its sign-in with this fixed code, and the test answers the result
     * with the same code.
     */
    private static final int GOOGLE_REQUEST_CODE = 10000;

    /**
     * This is a field initializer, and JUnit makes a new instance per test method, so every test
     * gets a freshly launched game before choose runs.
     */
    private final Activity game = launchGame();

    /** Clicks a button of the chooser; the chooser closes and the provider's login starts. */
    private void choose(int button) {
        ChooseLoginTypeActivity chooser = Robolectric.buildActivity(ChooseLoginTypeActivity.class).setup().get();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.btn_naver).getVisibility());
        chooser.findViewById(button).performClick();
        // The chooser must finish itself. The provider's login is then read from the game
        // Activity, not from the chooser.
        assertTrue(chooser.isFinishing());
    }

    private void assertLogin(String type, boolean success, String uid, String token, String msg) throws Exception {
        // Every field is compared, so a failed login must still carry empty uid and token strings.
        // getString throws JSONException when a key is absent.
        JSONObject login = lastGameMessage();
        assertEquals("Login", login.getString("Callback_type"));
        assertEquals(type, login.getString("LoginType"));
        assertEquals(success, login.getBoolean("success"));
        assertEquals(uid, login.getString("uid"));
        assertEquals(token, login.getString("token"));
        assertEquals(msg, login.getString("msg"));
    }

    @Test
    public void facebookLoginReachesTheGame() throws Exception {
        choose(R.id.btn_facebook);
        // Facebook's request code is not fixed, so it is taken from the started request and reused
        // for each answer below.
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());

        shadowOf(game).callOnActivityResult(login.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(CallbackManager.EXTRA_USER_ID, "fb-user").putExtra(CallbackManager.EXTRA_ACCESS_TOKEN, "fb-token"));
        assertLogin("facebook", true, "fb-user", "fb-token", "success");

        shadowOf(game).callOnActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
        assertLogin("facebook", false, "", "", "User Cancel");

        // An OK result that carries only an error extra counts as a failure. The message only has
        // to contain the error text, so other wording around it is allowed.
        shadowOf(game).callOnActivityResult(login.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(CallbackManager.EXTRA_ERROR, "network down"));
        assertFalse(lastGameMessage().getBoolean("success"));
        assertTrue(lastGameMessage().getString("msg").contains("network down"));

        // Logout must clear the current access token.
        FacebookGn.getInstance().FacebookLogout();
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void googleLoginReachesTheGame() throws Exception {
        choose(R.id.btn_google);
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, login.intent.getAction());
        assertEquals(GOOGLE_REQUEST_CODE, login.requestCode);

        shadowOf(game).callOnActivityResult(GOOGLE_REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(Auth.EXTRA_ACCOUNT_ID, "g-user").putExtra(Auth.EXTRA_ID_TOKEN, "g-token"));
        assertLogin("google", true, "g-user", "g-token", "success");
        // A successful sign-in must leave an account that GoogleSignIn reports as last signed in,
        // and logout must clear it again.
        assertNotNull(GoogleSignIn.getLastSignedInAccount(game));

        GoogleGn.getInstance().GoogleLogout();
        assertNull(GoogleSignIn.getLastSignedInAccount(game));

        // An OK result with no account or token extras is read as a failed sign-in. The game
        // receives the status text as msg.
        shadowOf(game).callOnActivityResult(GOOGLE_REQUEST_CODE, Activity.RESULT_OK, new Intent());
        assertLogin("google", false, "", "", "Status{statusCode=SIGN_IN_FAILED}");
    }

    @Test
    public void naverLoginUsesTheDevicesNaverAccount() throws Exception {
        choose(R.id.btn_naver);
        // With no Naver account on the device there is no Activity to answer, so the failure
        // message is already there when choose returns.
        assertLogin("naver", false, "", "", "no Naver account on this device");

        AccountManager accounts = AccountManager.get(game);
        Account account = new Account("player@naver.com", OAuthLogin.ACCOUNT_TYPE);
        shadowOf(accounts).addAccount(account);
        // The token is stored with the naver_client_id string as its auth token type. uid stays
        // empty even when the login succeeds.
        accounts.setAuthToken(account, game.getString(R.string.naver_client_id), "naver-token");
        choose(R.id.btn_naver);
        assertLogin("naver", true, "", "naver-token", "success");
    }
}
