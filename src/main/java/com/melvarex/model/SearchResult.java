package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Search result entry containing in which published issue(s) every words needed can be found
 */
public class SearchResult implements JSONParcelable, Comparable<SearchResult>, NullObject {

    private List<SearchResultPage> resultPageList = new ArrayList<>();
    private String contentId;
    /**
     * The score 'representing' the correspondance to the search we do
     */
    private long score;

    /**
     * Get the id of the issue this result was found into
     *
     * @return a valid contentId associated with the single issue where this result was found
     */
    public String getContentId() {
        return contentId;
    }

    public List<SearchResultPage> getResultPageList() {
        return resultPageList;
    }

    /**
     * Get a list of page index for the pages on which a keyword is found
     * @return a valid list of page index from 0
     */
    public List<Integer> getPagesNumberList(){
        // Pages arrive numbered from 1 in JSON; subtracting one gives zero-based indexes, so page
        // 1 becomes 0 and page 12 becomes 11.
        List<Integer> pageNumberList = new ArrayList<>();

        for(SearchResultPage page : resultPageList){
            pageNumberList.add(page.getPageNumber() - 1);
        }

        return pageNumberList;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        this.contentId = jsonObject.optString("contentId");
        this.score = jsonObject.optLong("score");

        // Clearing first lets the same object be refilled without keeping pages from an earlier
        // fill.
        if(!resultPageList.isEmpty()){
            resultPageList.clear();
        }

        // A missing or null "pages" field leaves an empty page list rather than throwing.
        if(!jsonObject.has("pages") || jsonObject.isNull("pages")){
            return;
        }

        JSONArray resultPageJSONArray = jsonObject.getJSONArray("pages");
        for(int counter = 0; counter < resultPageJSONArray.length(); counter++){
            SearchResultPage resultPage = new SearchResultPage();
            resultPage.fillObjectFromJSON(resultPageJSONArray.getJSONObject(counter));

            this.resultPageList.add(resultPage);
        }
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject result = new JSONObject();

        try {
            result.put("contentId", contentId);
            result.put("score", score);

            // The "pages" key is left out when there are no pages, which fillObjectFromJSON reads
            // back as an empty list.
            if(!resultPageList.isEmpty()){
                JSONArray pages = new JSONArray();

                for (SearchResultPage resultPage : resultPageList){
                    pages.put(resultPage.parseToJSON());
                }

                result.put("pages", pages);
            }
        } catch (JSONException e) {
            // Any JSON failure makes the whole result null, so callers must check for null.
            e.printStackTrace();
            return null;
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass() == obj.getClass() && TextUtils.equals(((SearchResult) obj).contentId, contentId);
    }

    @Override
    public int compareTo(SearchResult result) {
        return Long.compare(result.score, score);
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(contentId);
    }
}
