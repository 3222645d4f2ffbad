/*
 * Stand-in for Google Play Billing's BillingResult, which this host lacks: carries the response
 * code of each answer of the store stand-in.
 */
package com.android.billingclient.api;

/**
 * Outcome of a billing call.
 */
public class BillingResult {
    private final int responseCode;

    BillingResult(@BillingClient.BillingResponseCode int responseCode) {
        this.responseCode = responseCode;
    }

    public @BillingClient.BillingResponseCode int getResponseCode() {
        return responseCode;
    }
}
