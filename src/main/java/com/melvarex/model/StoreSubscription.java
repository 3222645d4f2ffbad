/*
 * Maps a store subscription product to and from JSON. fillObjectFromJSON reads the product id,
 * visibility flag, periodicity code and rubric ids into the public fields, and parseToJSON writes
 * the same keys back using the same code table. isRubricIncluded checks whether a rubric id is in
 * the list, and isNil treats an empty product id as no subscription.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSubscription implements JSONParcelable, NullObject {

    /**
     * Each constant pairs with one JSON code: d7, m1, m3, m6 and y1, in declaration order.
     */
    public enum Periodicity {
        WEEKLY,
        MONTHLY,
        QUARTERLY,
        SEMI_ANNUALLY,
        ANNUALLY
    }

    public String productId;
    public Periodicity periodicity;
    public List<String> associatedRubricIds = new ArrayList<>();
    /**
     * True if a 1 is received in JSON for the visible field
     */
    public boolean visible;

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // getString and, below, getJSONArray throw JSONException when productId or rubrics is
        // absent, so both keys are required; visible and periodicity are optional.
        productId = jsonObject.getString("productId");

        // Any value other than 1, including a missing key, gives false.
        visible = jsonObject.optInt("visible") == 1;
        // An unknown code or a missing key leaves periodicity as it was, which is null on a fresh
        // object.
        if (jsonObject.has("periodicity")) {
            if (TextUtils.equals(jsonObject.getString("periodicity"), "d7")) {
                periodicity = Periodicity.WEEKLY;
            } else if (TextUtils.equals(jsonObject.getString("periodicity"), "m1")) {
                periodicity = Periodicity.MONTHLY;
            } else if (TextUtils.equals(jsonObject.getString("periodicity"), "m3")) {
                periodicity = Periodicity.QUARTERLY;
            } else if (TextUtils.equals(jsonObject.getString("periodicity"), "m6")) {
                periodicity = Periodicity.SEMI_ANNUALLY;
            } else if (TextUtils.equals(jsonObject.getString("periodicity"), "y1")) {
                periodicity = Periodicity.ANNUALLY;
            }
        }

        JSONArray rubricArray = jsonObject.getJSONArray("rubrics");
        // Rubric ids are added to the existing list in array order.
        for (int counter = 0; counter < rubricArray.length(); counter++) {
            associatedRubricIds.add(rubricArray.getString(counter));
        }
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject resultJSON = new JSONObject();

        try {
            resultJSON.put("productId", productId);
            resultJSON.put("visible", visible ? 1 : 0);

            // A null periodicity writes no periodicity key.
            if (periodicity == Periodicity.WEEKLY) {
                resultJSON.put("periodicity", "d7");
            } else if (periodicity == Periodicity.MONTHLY) {
                resultJSON.put("periodicity", "m1");
            } else if (periodicity == Periodicity.QUARTERLY) {
                resultJSON.put("periodicity", "m3");
            } else if (periodicity == Periodicity.SEMI_ANNUALLY) {
                resultJSON.put("periodicity", "m6");
            } else if (periodicity == Periodicity.ANNUALLY) {
                resultJSON.put("periodicity", "y1");
            }

            resultJSON.put("rubrics", new JSONArray(associatedRubricIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return resultJSON;
    }

    /**
     * Check if this given rubricId is part of this StoreSubscription
     * @param rubricId a valid rubricId
     * @return TRUE if this rubricId is included in this Subscription, FALSE otherwise
     */
    public boolean isRubricIncluded(String rubricId){
        return associatedRubricIds.contains(rubricId);
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(productId);
    }
}
