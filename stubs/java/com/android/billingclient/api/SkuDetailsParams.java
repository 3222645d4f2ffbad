/*
 * Stand-in for Google Play Billing's SkuDetailsParams, which this host lacks: names the products
 * and their type for BillingClient.querySkuDetailsAsync.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Parameters of a product details query.
 */
public class SkuDetailsParams {
    List<String> skusList;
    String skuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Fills the parameters of a query.
     */
    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(@BillingClient.SkuType String type) {
            params.skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
