/*
 * Stand-in for Google Play Billing's BillingFlowParams, which this host lacks: names the product
 * for BillingClient.launchBillingFlow.
 */
package com.android.billingclient.api;

/**
 * Parameters of a purchase flow.
 */
public class BillingFlowParams {
    SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Fills the parameters of a purchase flow.
     */
    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
