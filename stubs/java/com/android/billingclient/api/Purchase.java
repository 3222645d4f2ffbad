/*
 * Stand-in for Google Play Billing's Purchase, which this host lacks. The store stand-in holds
 * none unless a test makes one with the public constructor and hands it to
 * BillingClient.setTestPurchase.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * One order of a product, with its token and state.
 */
public class Purchase {

    /** Purchase states, with the values of the real library. */
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String orderId;
    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    // Set by BillingClient.acknowledgePurchase
    boolean acknowledged;

    /**
     * The library builds a Purchase from the purchase JSON and its signature, not from these
     * fields.
     */
    public Purchase(String orderId, String sku, String purchaseToken, @PurchaseState int purchaseState, boolean acknowledged) {
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public @PurchaseState int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * The purchases a query found.
     */
    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
