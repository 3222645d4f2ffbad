package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of an issue on which a search found the keywords; pages sort by number.
 */
public class SearchResultPage implements JSONParcelable, Comparable<SearchResultPage> {
    /**
     * Page number from 1, as sent by the search web service
     */
    private int pageNumber;

    /**
     * Numbers here start at 1, unlike Bookmark's page index from 0.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // The key is required: a missing pageNumber throws.
        pageNumber = jsonObject.getInt("pageNumber");
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pageNumber", pageNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public int compareTo(SearchResultPage page) {
        // Integer.compare avoids the overflow that subtracting page numbers could cause.
        return Integer.compare(pageNumber, page.pageNumber);
    }
}
