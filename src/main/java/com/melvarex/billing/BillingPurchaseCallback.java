package com.melvarex.billing;

/**
 * Interface callback to be implemented by classes which capture and handle messages on purchase status.
 * Used by BillingManager while initiating the purchase, submitting purchase to the back-end and finalizing purchase.
 */

public interface BillingPurchaseCallback {
    /**
     * Callback triggered when verification of a purchase with the back-end starts
     */
    void onVerificationStarted();

    /**
     * Called when a managed item purchase was verified by back-end and acknowledged
     * @param contentId : items identifier for granting access to content
     * @param purchasedItemProductId : purchased item identifier from Google Dev Console.
     */
    void onItemPurchaseSuccess(String contentId, String purchasedItemProductId);
    /**
     * Reports on success of consumable purchase. Note <tt>contentId</tt> param refers to inventory item identifier
     * @see #onItemPurchaseSuccess(String, String)
     * @param contentId : items identifier for granting access to content
     */
    void onConsumptionFinished(String contentId);
    /**
     * Callback is fired when a subscription was verified and acknowledged.
     * @param subscription : subscription details and expiration status
     */
    void onSubscribedForAPeriod(PurchasedSubscription subscription);

    /**
     * Fires when purchase was unsuccessful by any known or unknown reason
     * @param responseCode : error code that describes the cause
     */
    void onPurchaseFailure(int responseCode);


}
