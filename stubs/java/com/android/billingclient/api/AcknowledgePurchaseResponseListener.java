/*
 * Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener, which this host lacks:
 * told on the main looper whether an acknowledgement went through.
 */
package com.android.billingclient.api;

/**
 * Receives the answer of an acknowledgement.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
