package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model object that can be filled from its JSON form and written back to it, so it can be
 * stored in files or received from the web services.
 */
public interface JSONParcelable {

    void fillObjectFromJSON(JSONObject jsonObject) throws JSONException;

    /**
     * Builds and returns the object's JSON form, the reverse of fillObjectFromJSON.
     */
    JSONObject parseToJSON();
}
