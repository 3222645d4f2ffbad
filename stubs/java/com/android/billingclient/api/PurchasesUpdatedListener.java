/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener, which this host lacks: told on the
 * main looper how a purchase flow ended.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Hears the outcome of purchase flows.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
