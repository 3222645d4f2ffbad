/*
 * Holds one verified subscription: product id, order id, start and end date strings, and an
 * auto-renew flag. It converts to and from JSON, storing auto-renew as 1 or 0, and answers date
 * questions by comparing the date strings lexicographically, which follows date order only for
 * fixed-width year-month-day strings like the one isSubscriptionStillValid formats.
 */
package com.melvarex.billing;

import android.text.TextUtils;

import com.melvarex.model.JSONParcelable;
import com.melvarex.model.NullObject;
import com.melvarex.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedSubscription implements JSONParcelable, NullObject {
    private String productId;
    private String orderId;
    private String startDate;
    private String endDate;
    private boolean autoRenewing;

    public PurchasedSubscription() {
    }

    public PurchasedSubscription(String productId, String orderId, String startDate, String endDate, boolean autoRenewing) {
        this.productId = productId;
        this.orderId = orderId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.autoRenewing = autoRenewing;
    }

    @Override
    public void fillObjectFromJSON(JSONObject json) throws JSONException {
        productId = json.getString("productId");
        // Only productId is required; optString turns missing values into empty strings.
        orderId = json.optString("orderId");
        startDate = json.optString("startDate");
        endDate = json.optString("endDate");
        // Any value that optInt does not read as 1, including a missing key, gives false.
        autoRenewing = json.optInt("autoRenewing") == 1;
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("orderId", orderId);
            json.put("startDate", startDate);
            json.put("endDate", endDate);
            json.put("autoRenewing", autoRenewing ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public boolean isPublicationDateDuringSubscription(String publicationDate) {
        // These lines overwrite the fields, turning null into an empty string; with an empty end
        // date, only an empty publicationDate passes the upper bound.
        startDate = TextUtils.isEmpty(startDate) ? "" : startDate;
        endDate = !TextUtils.isEmpty(endDate) ? endDate : "";
        return publicationDate.compareTo(startDate) >= 0 && publicationDate.compareTo(endDate) <= 0;
    }

    public boolean isSubscriptionStillValid() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String currentDateString = sdf.format(new Date());
        // The comparison is inclusive, so a subscription still counts as valid on its end date.
        return currentDateString.compareTo(endDate) <= 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on productId; hasSameDataAs compares the remaining fields.
        return getClass() == o.getClass() && TextUtils.equals(((PurchasedSubscription) o).productId, productId);
    }

    public boolean hasSameDataAs(PurchasedSubscription otherSubscription) {
        return TextUtils.equals(otherSubscription.orderId, orderId) &&
                TextUtils.equals(otherSubscription.startDate, startDate) &&
                TextUtils.equals(otherSubscription.endDate, endDate) &&
                otherSubscription.autoRenewing == autoRenewing;
    }

    @Override
    public boolean isNil() {
        // A subscription with an empty productId counts as nil.
        return Utils.isEmptyString(productId);
    }
}
