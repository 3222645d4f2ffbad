/*
 * Stand-in for Google Play Billing's PurchaseHistoryRecord, which this host lacks: the store
 * stand-in makes one only for a purchase a test has put in place.
 */
package com.android.billingclient.api;

/**
 * A past purchase as the purchase history lists it.
 */
public class PurchaseHistoryRecord {
    private final String sku;
    private final String purchaseToken;

    PurchaseHistoryRecord(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
