/*
 * Describes one billing item by product id, item id, type and its Play Billing Purchase, built
 * through create() and chained setters. It round-trips through JSON under the keys itemId,
 * productId and productType, but the Purchase is not written. Equality and the nil check both look
 * only at productId, and reset returns the object to empty values for reuse.
 */
package com.melvarex.billing;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.melvarex.model.JSONParcelable;
import com.melvarex.model.NullObject;
import com.melvarex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingItem implements JSONParcelable, NullObject {

    public static BillingItem create() {
        return new BillingItem();
    }

    private BillingItem() {
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        itemId = jsonObject.optString("itemId");
        productId = jsonObject.optString("productId");
        // The stored productType must name a PurchaseItemType constant, or valueOf throws;
        // parseToJSON writes it with toString, so the round trip holds as long as toString returns
        // the constant name.
        purchaseItemType = PurchaseItemType.valueOf(jsonObject.optString("productType"));
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("itemId", itemId);
            jsonObject.put("productId", productId);
            jsonObject.put("productType", purchaseItemType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private String productId;
    private String itemId;
    private PurchaseItemType purchaseItemType;
    private Purchase purchase;

    public String getProductId() {
        return productId;
    }

    public BillingItem setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public String getItemId() {
        return itemId;
    }

    public BillingItem setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public PurchaseItemType getPurchaseItemType() {
        return purchaseItemType;
    }

    public BillingItem setPurchaseItemType(PurchaseItemType purchaseItemType) {
        this.purchaseItemType = purchaseItemType;
        return this;
    }

    public BillingItem setPurchase(Purchase purchase) {
        this.purchase = purchase;
        return this;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    /**
     * Clears the ids to empty strings rather than null, so the getters return "" after a reset.
     */
    public BillingItem reset() {
        purchaseItemType = null;
        itemId = "";
        productId = "";
        purchase = null;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // Two items are equal when their productId values match, whatever their item id, type or
        // purchase; TextUtils.equals also treats two null ids as equal.
        return obj != null && getClass() == obj.getClass() && TextUtils.equals(((BillingItem) obj).productId, productId);
    }

    @Override
    public boolean isNil() {
        // Nil is decided by productId alone, which reset leaves empty.
        return Utils.isEmptyString(productId);
    }
}
