/*
 * Two maps keyed by sku hold the owned purchases and their details. IabHelper fills them through
 * the package-private adders while querying, and callers read them back by sku, getting null for
 * an unknown sku.
 */
package com.zalvavik.google.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The products the user owns, with their details, by sku.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    ArrayList<String> getAllOwnedSkus() {
        // Returns a fresh list, so the caller may change it without touching the map.
        return new ArrayList<String>(purchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
