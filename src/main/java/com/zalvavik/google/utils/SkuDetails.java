/*
 * Keeps a product's raw details JSON and reads only productId from it, as the sku under which
 * Inventory files it. A missing productId gives an empty sku.
 */
package com.zalvavik.google.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Play Store's details of one product.
 */
public class SkuDetails {

    private final String sku;
    private final String json;

    public SkuDetails(String json) throws JSONException {
        this.sku = new JSONObject(json).optString("productId");
        this.json = json;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
