/*
 * Callback for two inventory queries: purchased managed product ids, and subscription product ids
 * mapped to prices.
 */
package com.melvarex.billing;

import java.util.List;
import java.util.Map;

public interface BillingInventoryCallback {
    void onQueryInventoryForManagedItemsFinished(List<String> purchasedProductId);

    void onQueryInventoryForSubscriptionsFinished(Map<String, String> productIdToItemPrice);
}
