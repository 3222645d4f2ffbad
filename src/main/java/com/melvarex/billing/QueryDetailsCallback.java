package com.melvarex.billing;

import java.util.List;

/**
 * Receives the details (price, type, trial period) of the products queried from billing.
 */
public interface QueryDetailsCallback {
    /**
     * Called with an empty list when the query failed.
     */
    void onQueryProductIdDetailsResponse(List<AvailableForPurchaseItem> availableItems);
}
