package com.melvarex.billing;

/**
 * The kinds of product sold through billing: consumed after each purchase, owned once bought, or
 * subscribed for a period.
 */
public enum PurchaseItemType {
    CONSUMABLE,
    MANAGED,
    SUBSCRIPTION
}
