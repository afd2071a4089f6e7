/*
 * Parses the purchase JSON once, in the constructor, into fields. It keeps the exact original
 * string and its signature, which IabHelper verified against that same string before building the
 * object.
 */
package com.zalvavik.google.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the Play Store signed it.
 */
public class Purchase {

    private final String orderId;
    private final String packageName;
    private final String sku;
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // optString yields an empty string for a missing key, so absent fields never become null.
        // Only malformed JSON throws.
        orderId = json.optString("orderId");
        packageName = json.optString("packageName");
        sku = json.optString("productId");
        developerPayload = json.optString("developerPayload");
        token = json.optString("purchaseToken");
        // The unparsed string is kept because the signature covers its exact bytes, which
        // re-serialising the parsed object could change.
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + originalJson;
    }
}
