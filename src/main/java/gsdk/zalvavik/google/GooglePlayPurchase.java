/*
 * Runs Google Play in-app purchases through IabHelper and reports each paid order to a game server
 * before consuming it. initGoogleData creates the helper and sets iap_is_ok when asynchronous
 * setup succeeds. buy stores the SKU and extra data, then GotoBuy queries the inventory. The
 * inventory listener either resends an unconsumed purchase of the current SKU or launches a new
 * purchase flow. A finished purchase goes to googlepay_result, which posts it to the server and,
 * on code "0000", consumes it and records revenue events. SKU_Current, ExtraData and mHelper are
 * shared by all these callbacks, and the activity must forward onActivityResult and onDestroy
 * here.
 */
package gsdk.zalvavik.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.zalvavik.AppsFlyer.AppsFlyerGn;
import com.zalvavik.facebook.FacebookGn;
import com.zalvavik.google.utils.IabHelper;
import com.zalvavik.google.utils.IabResult;
import com.zalvavik.google.utils.Inventory;
import com.zalvavik.google.utils.Purchase;
import com.zalvavik.google.utils.SkuDetails;
import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.GameUtil;
import com.u8.sdk.utils.PostUtil;
import com.u8.sdk.utils.PostUtilsListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play支付帮助类
 */
public class GooglePlayPurchase {

    /**
     * Lazily created on the first instance() call without synchronization; construction runs the
     * payload initializer, which reads U8SDK's context, so U8SDK must already have a context at
     * that point.
     */
    private static GooglePlayPurchase m_instance;

    public static GooglePlayPurchase instance() {
        if (m_instance == null) {
            m_instance = new GooglePlayPurchase();
        }
        return m_instance;
    }

    /**
     * The hosting activity must forward its onActivityResult here so IabHelper can finish a
     * purchase flow started with RC_REQUEST. Any exception, including a null mHelper before
     * initGoogleData, is swallowed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try{
            Log.e(U8SDK.TAG,
                    "onActivityResult("+requestCode+","+resultCode+","+data);
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            } else {
                Log.d(TAG, "onActivityResult结果已被IABUtil处理.");
            }
        }catch (Exception err){
        }
    }

    // (arbitrary) request code for the purchase flow
    public static final int RC_REQUEST = 10001;

    /**
     * Created by initGoogleData and set to null by onDestroy; the consume listeners check for null
     * so late callbacks stop after disposal.
     */
    IabHelper mHelper;

    /**
     * Used to launch the purchase flow and to show complain/alert dialogs; assigned in
     * initGoogleData.
     */
    public Activity m_Activity;

    boolean mIsPremium = false;
    boolean mSubscribedToInfiniteGas = false;

    static final String TAG = U8SDK.TAG;

    /**
     * Reset to false on every initGoogleData and set true only by a successful setup callback, so
     * buy and CheckOrder refuse to act until that callback arrives.
     */
    private boolean iap_is_ok;

    /**
     * SKU of the purchase in progress, set by buy; both the inventory listener and the server
     * response handler compare purchases against it.
     */
    private String SKU_Current;

    private String payload = U8SDK.getInstance().getContext().getPackageName();

    /**
     * Passed to launchPurchaseFlow as the developer payload of the new purchase.
     */
    private String ExtraData = "";

    // Listener that's called when we finish querying the items and subscriptions we
    // own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after queryInventoryAsync from GotoBuy or CheckOrder. A failed query only logs, so
        // no purchase screen appears. An owned purchase of SKU_Current means an earlier payment
        // was never consumed. It is resent with againStartBuy true, so the purchase flow starts
        // only after that old purchase has been consumed.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "查询操作完成");

            if (result.isFailure()) {
                Log.d(TAG, "查询失败！");
                return;
            } else {
                Log.d(TAG, "查询成功！");
            }

            SkuDetails skuDetails = inventory.getSkuDetails(SKU_Current);
            if (skuDetails != null) {
                System.out.println("skuDetails my:"+skuDetails);
            }

            Purchase buyeditem = inventory.getPurchase(SKU_Current);
            // verifyDeveloperPayload returns true for every purchase, so this branch depends only
            // on whether an unconsumed purchase of SKU_Current exists.
            if (buyeditem != null  && verifyDeveloperPayload(buyeditem)) {
                Log.d(TAG, SKU_Current);
                System.out.println("属于SKU_Curent");
                Log.e(U8SDK.TAG,
                        "查询到有未消耗  订单号");
                googlepay_result(buyeditem, true);

            }else{
                try {
                    // Throws IabAsyncInProgressException if another helper operation is still
                    // running; the exception is only printed, so the user sees no purchase screen.
                    mHelper.launchPurchaseFlow(m_Activity, SKU_Current, RC_REQUEST,
                            mPurchaseFinishedListener, ExtraData);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful.");
            } else {
                dialog("Error while consuming: " + result);
                setWaitScreen(false);
            }
            updateUi();
            Log.d(TAG, "End consumption flow.");
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mInitConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "init Consumption successful.");
            } else {
                Log.d(TAG, "init Error while consuming: " + result);
            }
            Log.d(TAG, "End init consumption flow.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Any failure, including a user cancel, shows "Cancel" and ends the flow. On success
        // googlepay_result runs on a new thread, so the server post starts off the thread that
        // delivered this callback.
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {

            if (result.isFailure()) {
                result.getResponse();
                Toast.makeText(U8SDK.getInstance().getContext(),"Cancel",Toast.LENGTH_LONG).show();
                setWaitScreen(false);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                Toast.makeText(U8SDK.getInstance().getContext(),"Verify Fail!",Toast.LENGTH_LONG).show();
                setWaitScreen(false);
                return;
            }
            Log.d(TAG, "购买成功.");

            new Thread(){ public void run() {
                googlepay_result(purchase, false); }
            }.start();
        }
    };

    void setWaitScreen(boolean set) {
    }

    public void updateUi() {
    }

    /**
     * Logs the message and then shows it in a dialog; alert posts its own UI-thread runnable, so
     * complain works from any thread.
     */
    void complain(String message) {
        Log.e(TAG, "**** SlotsGenesis Error: " + message);
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert("Error: " + message);
            }
        });
    }

    void alert(String message) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(m_Activity);
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                Log.d(TAG, "Showing alert dialog: " + message);
                bld.create().show();
            }
        });

    }

    /**
     * Must run before buy or CheckOrder, since both use mHelper. Setup completes asynchronously.
     * On failure it shows a toast, and iap_is_ok stays false, so canMakePayMent reports false.
     */
    public void initGoogleData(Activity activity, String googleApiKey) {

        m_Activity = activity;

        iap_is_ok = false;
        SKU_Current = "";
        // Create the helper, passing it our context and the public key to
        // verify signatures with
        Log.d(TAG, "创建IAB helper...");
        mHelper = new IabHelper(m_Activity, googleApiKey);

        // enable debug logging (for a production application, you should
        // set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "初化完成.");
                if (!result.isSuccess()) {
                    Toast.makeText(U8SDK.getInstance().getContext(),"Google pay init fail!",Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                iap_is_ok = true;
            }
        });
    }


    /**
     * Lets the game recover an order paid but never delivered: the inventory listener resends any
     * unconsumed purchase of SKU_Current. Before setup has finished it only logs.
     */
    public void CheckOrder() {
        if(!iap_is_ok) {
            Log.d(TAG, "未初始化完成，不能检验订单..");
        }
        else {
            try {
                Log.d(TAG, "检查漏单情况.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the purchase's developer payload into the payload field.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        // 未做服务器校验，始终视为通过
        payload = p.getDeveloperPayload();
        return true;

    }

    /*
     * 获取支付的数据
     */
    public void googlepay_result(final Purchase purchase, final Boolean againStartBuy) {
        // The server URL comes from the string resource named "CallbackUrl", looked up through
        // GameUtil.
        final String PostUrl = U8SDK.getInstance().getContext().getString(GameUtil.getStringId(U8SDK.getInstance().getContext(), "CallbackUrl"));
        JSONObject jsonParma = new JSONObject();
        try {
            jsonParma.put("OrderID", purchase.getOrderId());
            jsonParma.put("packageName", purchase.getPackageName());
            jsonParma.put("productId", purchase.getSku());
            jsonParma.put("sign", purchase.getSignature());
            // The purchase's original JSON is sent Base64-encoded. Base64.DEFAULT inserts line
            // breaks, and getBytes uses the platform default charset.
            jsonParma.put("d", new String(Base64.encode(purchase.getOriginalJson().getBytes(), Base64.DEFAULT)));
            PostUtil.getInstance().getPostRetsult(jsonParma.toString(), PostUrl, new PostUtilsListener() {
                @Override
                public void onRet(String retsultJSon) {
                    // An empty or null reply only shows "GameServerError!". The purchase stays
                    // unconsumed, so the next inventory query resends it.
                    if (retsultJSon != null && !"".equals(retsultJSon)) {
                        try {
                            Log.e(U8SDK.TAG,
                                    "回调" + retsultJSon);
                            JSONObject json = new JSONObject(retsultJSon);

                            // A reply without "code" falls back to "500", so it is never treated
                            // as delivered.
                            String code = "500";
                            if(json.has("code")){
                                code = json.getString("code");
                            }
                            String msg="Purchase  Error!";
                            if(json.has("msg")){
                                msg = json.getString("msg");
                            }
                            // Defaults let the reply omit these fields. The revenue then becomes
                            // "0", and the AppsFlyer event name becomes the literal "CpProductId".
                            final String SuccessPrice=json.has("SuccessPrice")?json.getString("SuccessPrice"):"0";
                            final String CpProductId= json.has("CpProductId")?json.getString("CpProductId"):"CpProductId";
                            // Only "0000" means the server delivered the item. Any other code
                            // shows msg in a dialog and leaves the purchase unconsumed for a later
                            // retry.
                            if("0000".equals(code)) {
                                // Consumption also requires the purchase's SKU to equal
                                // SKU_Current. If buy changed SKU_Current during the post, nothing
                                // is consumed and no toast is shown.
                                if ("0000".equals(code) && purchase.getSku().equals(SKU_Current)) {
                                    Log.e(U8SDK.TAG, "购买的产品是消耗品， 执行消耗操作。");

                                    // The consume call is posted to the main thread because this
                                    // reply handler may run off it, for example after the
                                    // background thread started in the purchase listener.
                                    U8SDK.getInstance().runOnMainThread(new Runnable() {
                                        public void run() {
                                            try {
                                                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                        // if we were disposed of in the meantime, quit.
                                                        if (mHelper == null) return;

                                                        if (result.isSuccess()) {
                                                            // Revenue is the server's SuccessPrice string, and
                                                            // the currency comes from the "CURRENCY" string
                                                            // resource; both are reported only after consumption
                                                            // succeeds.
                                                            Map<String, Object> eventValue = new HashMap<String, Object>();
                                                            // 成交价
                                                            eventValue.put("af_revenue", SuccessPrice);
                                                            // 成交的货币类型
                                                            eventValue.put("af_currency", U8SDK.getInstance().getContext().getString(GameUtil.getStringId(U8SDK.getInstance().getContext(), "CURRENCY")));
                                                            Log.d(U8SDK.TAG,"AppsFlyer  采集 支付事件:"+SuccessPrice);
                                                            AppsFlyerGn.getInstance().trackEvent(
                                                                            CpProductId,
                                                                            eventValue
                                                            );


                                                            FacebookGn.getInstance().SuccessPurchase();


                                                            // Example: buy("gem1") finds an old unconsumed gem1,
                                                            // the server answers "0000", and it is consumed.
                                                            // GotoBuy then queries again, finds no gem1, and
                                                            // launches a new purchase flow for gem1.
                                                            if(againStartBuy)
                                                            {
                                                                GotoBuy();
                                                                Log.d(TAG, "Consumption successful.补单操作，继续发起充值.");
                                                            }else{
                                                                Log.d(TAG, "Consumption successful.");
                                                            }
                                                        } else {
                                                            Log.d(TAG, "商品消耗失败."+ result.getMessage());
                                                        }
                                                    }
                                                });
                                            } catch (IabHelper.IabAsyncInProgressException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    // Shown as soon as consumption is posted, before its result is
                                    // known.
                                    ShowToast(msg);
                                }
                            }
                            else{
                                dialog(msg);
                            }
                        } catch (JSONException e2) {
                            // The reply was not valid JSON, so the purchase is left unconsumed.
                            ShowToast("PayRetsultError!");
                            e2.printStackTrace();
                        }
                    }
                    else{
                        ShowToast("GameServerError!");
                    }
                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
            dialog("GameServerError:500");
            Log.e(U8SDK.TAG,
                    "回调发货出错" + e1.toString());
        }
    }

    private void ShowToast(final String msg){
        U8SDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(U8SDK.getInstance().getContext(),msg,Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Every purchase first queries the inventory, so an unconsumed purchase of the same SKU is
     * settled before a new payment.
     */
    private void GotoBuy(){
        Log.d(U8SDK.TAG,"唤起谷歌支付.");

        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }


    /**
     * initGoogleData must have run first, because mHelper is dereferenced at once. If setup has
     * not succeeded, the complaint is posted to the main looper, since complain reads m_Activity
     * and is called from the activity thread.
     */
    public void buy(final String productId, String extraData) {
        Log.d(U8SDK.TAG,"mService  != null ????   "+mHelper.isInitialized());
        if (iap_is_ok && mHelper.isInitialized()) {

            SKU_Current = productId;
            ExtraData = extraData;
            GotoBuy();

        } else {
            // make sure it is handled on the UI thread
            new Handler(m_Activity.getMainLooper()).post(new Runnable() {
                public void run() {
                    complain("Google Play init failed,You can't pay now,Make sure your area support Google Play or restart game again!");
                }
            });
            return;
        }
    }


    /**
     * mHelper is set to null after dispose so that pending consume callbacks return early.
     */
    public void onDestroy() {
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
            mHelper = null;
        }
    }

    /**
     * Mirrors setup success; it stays false until the asynchronous setup callback reports success.
     */
    public boolean canMakePayMent() {
        return iap_is_ok;
    }

    /**
     * Builds the dialog from U8SDK's context rather than m_Activity, and posts to the main thread
     * so it can be called from network callbacks.
     */
    public void dialog(final String retsult) {
        U8SDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(U8SDK.getInstance().getContext());
                builder.setMessage(retsult);
                builder.setTitle("");
                builder.setPositiveButton("ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                builder.create().show();
            }
        });
    }

    /**
     * Same as ShowToast but public, for callers outside this class.
     */
    public void toast(final String retsult) {
        U8SDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(U8SDK.getInstance().getContext(), retsult, Toast.LENGTH_LONG).show();
            }
        });


    }

}
