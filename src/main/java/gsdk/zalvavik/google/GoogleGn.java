/*
 * Wraps Google Sign-In and Google Play purchasing behind one shared instance. InitGoogle must run
 * first. It stores the activity, builds the sign-in client and checks Play Services. For the
 * "google" channel it also initializes GooglePlayPurchase with a key from string resources.
 * GoogleLogin launches the sign-in screen from the stored activity. The host activity must forward
 * its results to onActivityResult, which parses sign-in results and passes every result on to
 * GooglePlayPurchase. GooglePay packs the order fields into JSON, transforms the string through
 * PayUtils.GBuild, and starts the purchase.
 */
package gsdk.zalvavik.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.zalvavik.youlu.LoginListener;
import com.zalvavik.youlu.YouLuSDK;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.GameUtil;

import lib.gngame.com.gnutils.PayUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGn {

    private static GoogleGn Instance;

    /**
     * Created lazily under the class lock, so there is one instance per process and its fields are
     * shared by all callers.
     */
    public static synchronized GoogleGn getInstance() {
        if (Instance == null) {
            Instance = new GoogleGn();
        }
        return Instance;
    }

    /**
     * Passed to the Play Services error dialog, and kept distinct from the sign-in code 10000 so
     * the two results can't be confused.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInOptions gso;
    /**
     * The code the sign-in activity is started with; onActivityResult only treats results carrying
     * this code as sign-in results.
     */
    private int GoogleRequestCode = 10000;
    /**
     * Set by GoogleLogin and read by handleSignInResult, so it is null until a login has been
     * started.
     */
    private LoginListener mGoogleLoginListener;
    /**
     * Null until InitGoogle runs, and GoogleLogin starts sign-in from this activity.
     */
    private Activity GoogleContext = null;
    /**
     * 初始化 google
     */
    public void InitGoogle(Activity loginActivity) {

        Log.d(U8SDK.TAG, "初始化谷歌! ");

        GoogleContext = loginActivity;

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(loginActivity, gso);

        // Purchases are initialized only when Play Services is usable and the channel is "google";
        // otherwise a toast is the only outcome.
        if (checkPlayServices()) {
            String SdkChannel = YouLuSDK.getInstance().getSdkChannel();

            if ("google".equals(SdkChannel)) {

                // The license key comes from a string resource named Google_key, found by name
                // through GameUtil.
                String googleKey = U8SDK.getInstance().getContext().getString(GameUtil.getStringId(U8SDK.getInstance().getContext(), "Google_key"));

                GooglePlayPurchase.instance().initGoogleData(U8SDK.getInstance().getContext(), googleKey);
            }

        } else {
            Toast.makeText(U8SDK.getInstance().getContext(), "No valid Google Play Services APK found.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * 谷歌登录
     */
    public void GoogleLogin(LoginListener mGoogleLoginListener) {
        Log.d(U8SDK.TAG, "谷歌 login!");
        // Kept so the result, which arrives later through onActivityResult, can be reported to
        // this caller.
        this.mGoogleLoginListener = mGoogleLoginListener;


        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result comes back to GoogleContext's onActivityResult, which must call this class's
        // onActivityResult for the login to finish.
        GoogleContext.startActivityForResult(signInIntent, GoogleRequestCode);
    }

    /**
     * google 退出
     */
    public void GoogleLogout() {

        Log.d(U8SDK.TAG, "GoogleLogout");

        try {
            // signOut returns a task that is not awaited, so sign-out may still be running when
            // this method returns; a null client from a skipped InitGoogle ends up in the catch.
            mGoogleSignInClient.signOut();
        } catch (Exception ex) {
            Log.d(U8SDK.TAG, "清理google 登录信息 异常");
        }

    }

    /**
     * 检查订单
     */

    public void CheckOrder() {
        GooglePlayPurchase.instance().CheckOrder();
    }

    public void onDestroy() {
        // Cleanup is limited to the same "google" channel that InitGoogle used when initializing
        // purchases.
        String SdkChannel = YouLuSDK.getInstance().getSdkChannel();
        if ("google".equals(SdkChannel)) {
            GooglePlayPurchase.instance().onDestroy();
        }
    }

    public void GooglePay(String app_name, String app_name_send, String serverlist, String serverId, final String server_name, final String rolelevel, final String rolename, final String chargePoint, final String roleid, final String money, final String channelFlag) {

        // The same check as in init, so an unavailable Play Services can also show an error dialog
        // or close the activity before returning.
        if (!checkPlayServices()) {
            Toast.makeText(U8SDK.getInstance().getContext(), "No valid Google Play Services APK found.", Toast.LENGTH_LONG).show();
            return;
        }

        // Short keys map the order: uid=roleid, sid=serverlist, pc=serverId, spid=app_name,
        // pt=rolelevel, pi=chargePoint, cn=channelFlag.
        JSONObject subJsonObject = new JSONObject();
        try {
            subJsonObject.put("uid", roleid);
            subJsonObject.put("sid", serverlist);
            subJsonObject.put("pc", serverId);
            subJsonObject.put("spid", app_name);
            subJsonObject.put("pt", rolelevel);
            subJsonObject.put("pi", chargePoint);
            subJsonObject.put("cn", channelFlag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String v_Paystring = subJsonObject.toString();
        // The JSON string is replaced by the GBuild result, and that transformed string, not the
        // raw JSON, is what buy receives alongside chargePoint.
        v_Paystring = PayUtils.getInstance().GBuild(v_Paystring, U8SDK.getInstance().getContext());

        GooglePlayPurchase.instance().buy(chargePoint, v_Paystring);

    }

    /**
     * 检查 play services 是否可用
     */
    private boolean checkPlayServices() {
        // The result is a ConnectionResult code, where SUCCESS means Play Services is installed
        // and usable.
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(U8SDK.getInstance().getContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            // A recoverable problem shows the system dialog under code 9000; otherwise the SDK's
            // activity is finished. Both paths return false.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, U8SDK.getInstance().getContext(),
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                U8SDK.getInstance().getContext().finish();
            }
            return false;
        }
        return true;
    }

    /**
     * google 结果返回
     *
     * @param requestCode google 请求 码
     * @param resultCode  响应码
     * @param intent      请求intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.d(U8SDK.TAG, "谷歌 onActivityResult");

        try {
            mGoogleSignInClient.getSignInIntent();

            if (requestCode == GoogleRequestCode) {
                Log.d(U8SDK.TAG, "谷歌 onActivityResult " + GoogleRequestCode);
                GoogleSignInResult loginResult = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                handleSignInResult(loginResult);
            }

            GooglePlayPurchase.instance().onActivityResult(requestCode, resultCode, intent);
        } catch (Exception ex) {
            Log.e(U8SDK.TAG, "谷歌 onActivityResult :" + ex.toString());
        }
    }

    /**
     * 处理google 返回的数据
     */
    private void handleSignInResult(GoogleSignInResult result) {

        // Success reports the account id and ID token with true; failure reports empty strings,
        // false and the status text.
        if (result.isSuccess()) {
            // 登录成功
            GoogleSignInAccount acct = result.getSignInAccount();
            mGoogleLoginListener.onRet(acct.getId(), acct.getIdToken(), true, "success");
            Log.d(U8SDK.TAG, "谷歌 登录成功 " + acct.getId());

        } else {
            // 登录失败
            mGoogleLoginListener.onRet("", "", false, "" + result.getStatus());
            Log.d(U8SDK.TAG, "谷歌 登录失败" + result.getStatus());
        }
    }

}
