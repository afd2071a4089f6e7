/*
 * Connects the game to the Facebook SDK for login and analytics through one shared instance.
 * InitFacebook must run first. It initializes the SDK, creates the callback manager that
 * onActivityResult forwards to, registers the login callback, and builds the event logger that
 * Level and the purchase methods use. login stores a listener and starts a login; the result
 * arrives later through the registered callback, which reports success, cancel or error to the
 * listener stored last. A flag in SharedPreferences makes the app-activation event fire only on
 * the first run.
 */
package com.zalvavik.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zalvavik.youlu.LoginListener;
import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.GameUtil;

import java.util.Arrays;

public class FacebookGn  {

    /**
     * Created in InitFacebook and null until then, so onActivityResult must not be reached before
     * initialization.
     */
    private CallbackManager callbackManage;
    /**
     * Replaced by each login call and read by the shared callback, so a newer login takes over any
     * pending result.
     */
    private LoginListener  listener;
    private AppEventsLogger logger;
    private static  FacebookGn Instance;

    /**
     * Creates the shared instance lazily; synchronized so two threads calling it first cannot each
     * build one.
     */
    public static synchronized FacebookGn getInstance() {

        if(Instance == null) {
            Instance = new FacebookGn();
        }
        return Instance;
    }


    public FacebookGn() {
    }


    public void InitFacebook(Application app) {

        // initialize Facebook SDK
        Log.d(U8SDK.TAG,"InitFacebook");
        FacebookSdk.sdkInitialize(app);
        // Callback registration
        callbackManage = CallbackManager.Factory.create();
        // Registered once on the shared LoginManager, so every login started through it reports
        // here; each branch forwards the outcome to the stored listener or only logs when none is
        // set.
        LoginManager.getInstance().registerCallback(callbackManage, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {

                Log.d(U8SDK.TAG,"Login success:" + loginResult.getAccessToken().getUserId());

                if (listener != null){
                    // Success passes the user id and token string with true; cancel and error
                    // below pass empty id and token with false, and the message carries the
                    // reason.
                    listener.onRet(loginResult.getAccessToken().getUserId(),loginResult.getAccessToken().getToken(),true,"success");
                }else{
                    Log.d(U8SDK.TAG,"FacebookGn.this.listener  is null ");
                }
            }

            @Override
            public void onCancel() {

                // User cancelled the login
                Log.d(U8SDK.TAG,"User Login Cancel !!!!!" );
                if (listener != null){
                    listener.onRet("","",false,"User Cancel");
                }else{
                    Log.d(U8SDK.TAG,"FacebookGn.this.listener  is null ");
                }
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(U8SDK.TAG,"Login Error:" + error.toString());
                if (listener != null){
                    listener.onRet("","",false,error.toString());
                }else{
                    Log.d(U8SDK.TAG,"FacebookGn.this.listener  is null ");
                }
            }
        });

        // Level, GoPurchase and SuccessPurchase all log through this logger, so they also depend
        // on InitFacebook having run.
        logger =  AppEventsLogger.newLogger(app);

        // isFirstRun writes false on its first call, so the activation event is logged once and
        // not on later launches, until the app's preferences are cleared.
        if(isFirstRun(app))
        {
            // 安装为用户数 +1
            logger.logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must pass its results here so the callback manager can complete a
        // login and fire the registered callback.
        callbackManage.onActivityResult(requestCode, resultCode, data);

    }

    public void Level(String level,String level_flag) {
        //达到等级事件
        Log.d(U8SDK.TAG,"Facebook:  Achieve level 达到等级" + level);
        Bundle params = new Bundle();
        // The caller chooses the parameter key; for example, Level("10", "lvl") logs
        // achieved-level with lvl set to "10".
        params.putString(level_flag,level);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL,params);
    }

    public void GoPurchase(String orderId,String price) {
        Bundle fb_params = new Bundle();
        //添加 支付要求的事件
        Log.d(U8SDK.TAG,"Facebook: 用户发起购买 :" + price);
        fb_params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE,"purchase");
        fb_params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, orderId);
        // The currency code is read from the string resource named CURRENCY through the U8SDK
        // context.
        fb_params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY,U8SDK.getInstance().getContext().getString(GameUtil.getStringId(U8SDK.getInstance().getContext(),"CURRENCY")));
        // price becomes the numeric event value, so "9.99" logs 9.99, and a null or non-numeric
        // string throws before anything is logged.
        logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT,Double.parseDouble(price),fb_params);

    }


    public void SuccessPurchase(){
        //添加支付消息一次支付成功
        Log.d(U8SDK.TAG,"Facebook: 用户购买成功!");
        Bundle fb_params = new Bundle();
        // Success is reported as an added-payment-info event with success set to "1"; no order id
        // or amount is attached.
        fb_params.putString(AppEventsConstants.EVENT_PARAM_SUCCESS,"1");
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO,fb_params);
    }

    public void login(Activity _act,LoginListener loginListener){
        Log.d(U8SDK.TAG,"facebook login");

        listener = loginListener;
        // Asks only for public_profile. The outcome comes asynchronously through the callback
        // registered in InitFacebook.
        LoginManager.getInstance().logInWithReadPermissions(_act, Arrays.asList("public_profile"));
    }

    public void FacebookLogout(){
        Log.d(U8SDK.TAG,"FacebookLogout");

        // Any exception from logging out is caught and logged, so callers never see a failure.
        try{
            if (LoginManager.getInstance() != null){
                Log.d(U8SDK.TAG,"清理Facebook 登录信息");
                LoginManager.getInstance().logOut();
            }

        }catch(Exception e){
            Log.d(U8SDK.TAG,"清理Facebook 登录信息 异常");
        }
    }


    /**
     * Returns true when the package manager knows the name, including uninstalled packages whose
     * data was kept. It returns false for a null or empty name or an unknown package.
     */
    public boolean checkApkExist(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName))
            return false;
        try {
            context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //第一次运行
    public static boolean isFirstRun(Context context) {
        SharedPreferences sp=context.getSharedPreferences("share", Context.MODE_PRIVATE);
        // A missing key reads as true, so the first call on fresh preferences returns true and
        // stores false, and every later call returns false.
        boolean isFirstRun=sp.getBoolean("isFirstRun",true);
        SharedPreferences.Editor editor=sp.edit();
        if (isFirstRun) {
            Log.d(U8SDK.TAG,"用户第一次运行应用！");
            editor.putBoolean("isFirstRun", false);
            // commit writes synchronously, so the flag is stored before true is returned.
            editor.commit();
            return true;
        }else{
            Log.d(U8SDK.TAG,"用户不是第一次运行应用！");
            return  false;
        }
    }

}
