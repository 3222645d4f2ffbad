/*
 * Stand-in for Google Play Billing's AcknowledgePurchaseParams, which this host lacks: names the
 * purchase token (and payload) for BillingClient.acknowledgePurchase.
 */
package com.android.billingclient.api;

/**
 * Parameters of an acknowledgement.
 */
public class AcknowledgePurchaseParams {
    String purchaseToken;
    String developerPayload;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Fills the parameters of an acknowledgement.
     */
    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        /**
         * Builds without a purchase token here, unlike Play Billing, which throws.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
