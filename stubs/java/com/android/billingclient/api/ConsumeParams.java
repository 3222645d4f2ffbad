/*
 * Stand-in for Google Play Billing's ConsumeParams, which this host lacks: names the purchase
 * token for BillingClient.consumeAsync.
 */
package com.android.billingclient.api;

/**
 * Parameters of a consumption.
 */
public class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Fills the parameters of a consumption.
     */
    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
