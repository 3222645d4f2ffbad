/*
 * Converts a page bookmark to and from the JSON object used in storage, under the keys contentId,
 * label and pageNumber.
 */
package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of an issue marked by the user with a label
 */
public class Bookmark implements JSONParcelable {
    public String contentId;
    public String label;
    /**
     * Page index from 0
     */
    public int pageNumber;

    public Bookmark() {
    }

    public Bookmark(String contentId, String label, int pageNumber) {
        this.contentId = contentId;
        this.label = label;
        this.pageNumber = pageNumber;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // contentId and pageNumber are required and throw a JSONException when missing; a missing
        // label becomes an empty string through optString.
        contentId = jsonObject.getString("contentId");
        label = jsonObject.optString("label");
        pageNumber = jsonObject.getInt("pageNumber");
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("contentId", contentId);
            jsonObject.put("label", label);
            jsonObject.put("pageNumber", pageNumber);
        } catch (JSONException e) {
            // A failed put is only logged, and the partly filled object is still returned.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
