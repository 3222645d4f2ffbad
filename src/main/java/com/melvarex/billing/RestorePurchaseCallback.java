/*
 * Receives the restore outcome: a numeric failure reason, or the verified subscriptions and
 * product ids.
 */
package com.melvarex.billing;

import java.util.List;

public interface RestorePurchaseCallback {
    void onRestorePurchasesFailed(int reasonId);
    void onRestorePurchasesFinished(List<PurchasedSubscription> subscriptions, List<String> productList);
}
