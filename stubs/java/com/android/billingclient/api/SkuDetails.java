/*
 * Stand-in for Google Play Billing's SkuDetails, which this host lacks: the store stand-in gives
 * one per product id asked that it lists, with the type, price and free trial that it lists.
 */
package com.android.billingclient.api;

/**
 * Store listing of one product.
 */
public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final String freeTrialPeriod;

    SkuDetails(String sku, String type, String price, String freeTrialPeriod) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    /** ISO 8601 period such as "P7D", empty when the product has no trial. */
    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }
}
