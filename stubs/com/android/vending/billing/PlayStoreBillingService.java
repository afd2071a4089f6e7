// Stand-in for the Play Store's billing service: an in-process service holding this device's owned
// in-app products. It answers unpaid: nothing is owned until approvePurchase, the buyer's own
// approval on the buy screen, records a purchase; the purchase data is signed with the key the
// store was given, as Play signs it with the app's key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String ACTION_BUY_SCREEN = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final PrivateKey signingKey;
    /** sku -> {purchase data, signature, purchase token} */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private String pendingPackage;
    private String pendingSku;
    private String pendingPayload;
    private int orderCount;

    public PlayStoreBillingService(Context context, PrivateKey signingKey) {
        this.context = context;
        this.signingKey = signingKey;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported here, while the Play Store also accepts "subs".
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // Each entry holds only productId and type, without the price, title and description
            // fields that the Play Store returns.
            details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + "}");
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (owned.containsKey(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        pendingPackage = packageName;
        pendingSku = sku;
        pendingPayload = developerPayload;
        Intent buyScreen = new Intent(ACTION_BUY_SCREEN).putExtra("sku", sku);
        Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type, package and continuation token are ignored here, and every owned product comes
        // back in one answer with no INAPP_CONTINUATION_TOKEN. The Play Store returns only
        // products of the requested type.
        ArrayList<String> skus = new ArrayList<String>(owned.keySet());
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (purchase.getValue()[2].equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /**
     * The buyer pays on the buy screen that getBuyIntent opened: the product becomes owned, and the
     * Intent that the buy screen returns to the app is given back.
     */
    public synchronized Intent approvePurchase() throws JSONException, GeneralSecurityException {
        orderCount++;
        // The order id and the purchase token come from a plain counter, unlike the opaque values
        // the Play Store issues.
        String token = "token-" + orderCount + "-" + pendingSku;
        String data = new JSONObject()
                .put("orderId", "GPA.0000-" + orderCount)
                .put("packageName", pendingPackage)
                .put("productId", pendingSku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", pendingPayload)
                .put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(signingKey);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(pendingSku, new String[] {data, signature, token});
        return new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
