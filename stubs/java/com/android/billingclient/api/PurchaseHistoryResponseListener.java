/*
 * Stand-in for Google Play Billing's PurchaseHistoryResponseListener, which this host lacks:
 * handed the purchase history found, on the main looper.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the answer of a purchase history query.
 */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
