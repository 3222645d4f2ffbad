/*
 * Stand-in for Google Play Billing's SkuDetailsResponseListener, which this host lacks: handed the
 * product details asked, on the main looper.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the answer of a product details query.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
