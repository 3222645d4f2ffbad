/*
 * Stand-in for Google Play Billing's ConsumeResponseListener, which this host lacks: told on the
 * main looper whether a consumption went through.
 */
package com.android.billingclient.api;

/**
 * Receives the answer of a consumption.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
