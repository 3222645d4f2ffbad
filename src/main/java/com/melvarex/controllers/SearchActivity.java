/*
 * Runs a keyword search screen: keywords typed or removed in the ContentSearchView trigger paged
 * calls to the content search web service, whose results are merged, sorted and shown as issue
 * covers. Each new search bumps searchGeneration, sent as the request's task code so callbacks can
 * drop older replies. visibleSearchResultList holds only results whose issue is loaded, in cover
 * order, so a view position maps straight to a result. Missing issues are fetched through
 * WorkerFragment and the list is rebuilt on the following DataLoadedEvent, and download events
 * update the matching cover.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.SearchResult;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.search.ContentSearchView;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    /**
     * Bundle key for the saved total and also the JSON field that carries the total result count
     * in a response.
     */
    private static final String SEARCH_RESULT_COUNT = "total";
    private EditText searchEditText;

    private ContentSearchView contentSearchView;
    /**
     * Every result received for the current search across all pages, with duplicates skipped.
     */
    private List<SearchResult> sourceSearchResultList;
    /**
     * Results with a loaded issue, rebuilt on each processSearchResult in the same order as the
     * cover adapters.
     */
    private List<SearchResult> visibleSearchResultList;
    /**
     * Total reported by the server; paging stops once this many results are visible.
     */
    private int searchResultCount;
    /**
     * Server-issued search id sent back with later requests; empty after resetView, so the next
     * request goes without one.
     */
    private String searchId;
    /**
     * Increments on each fresh search and on resetView; a reply is used only if its task code
     * equals the current value.
     */
    private int searchGeneration;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the subscriber methods below receive
        // events only while the activity exists.
        EventBus.getDefault().register(this);

        overridePendingTransition(0, 0);
        setContentView(R.layout.search_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        searchEditText = toolbar.findViewById(R.id.search_edit_text);
        searchEditText.setOnEditorActionListener(onEditorActionListener);

        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);

        toolbar.setNavigationOnClickListener(onBackButtonClickListener);

        contentSearchView = findViewById(R.id.content_search_view);
        contentSearchView.setContentSearchViewCallback(contentSearchViewCallback);

        sourceSearchResultList = new ArrayList<>();
        visibleSearchResultList = new ArrayList<>();

        restoreStateAfterRotation(savedInstanceState);
    }

    /**
     * Only the keywords, search mode and search id are read back; results are refetched from
     * offset 0 rather than restored, and nothing is requested when no keyword list was saved.
     */
    private void restoreStateAfterRotation(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Set search mode
            contentSearchView.setSelectedSearchOptionIndex(savedInstanceState.getInt("searchMode"));
            searchId = savedInstanceState.getString("searchId");
            List<String> keywordList = savedInstanceState.getStringArrayList("keywords");

            if (keywordList == null) return;


            for (String keyword : keywordList) {
                contentSearchView.addKeyword(keyword);
            }

            launchSearchRequestFromOffset(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast needs getKeywordsList to return an ArrayList; any other List type throws
        // ClassCastException here.
        outState.putStringArrayList("keywords", (ArrayList<String>) contentSearchView.getKeywordsList());
        outState.putInt("searchMode", contentSearchView.getSelectedSearchOptionIndex());
        outState.putInt(SEARCH_RESULT_COUNT, searchResultCount);
        outState.putString("searchId", searchId);
    }

    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;

            // Only the search action is handled; a blank entry after trimming returns false and
            // leaves the text in place.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String keyword = searchEditText.getText().toString().trim();
                if (Utils.isEmptyString(keyword)) {
                    return false;
                }

                contentSearchView.addKeyword(keyword);
                // Each new keyword starts a fresh search from offset 0 before the field is
                // cleared.
                launchSearchRequestFromOffset(0);

                searchEditText.getText().clear();
                Utils.hideKeyboardFromView(SearchActivity.this, searchEditText);
                handled = true;
            }

            return handled;
        }
    };


    /**
     * Offset 0 means a fresh search: the generation is bumped, and if results exist resetView
     * clears them and bumps it again, so a search at generation 3 with results on screen sends its
     * request as 5 and late replies tagged 3 or 4 are ignored. Nonzero offsets keep the current
     * generation so pages join the same search.
     */
    private void launchSearchRequestFromOffset(int offset) {
        if (offset == 0) {
            searchGeneration++;
        }
        if (offset == 0 && !sourceSearchResultList.isEmpty()) {
            resetView();
        }

        // With no keywords left nothing is sent, though the generation has already moved on.
        if (contentSearchView.getKeywordsList().isEmpty()) {
            return;
        }

        Map<String, String> parametersMap = new HashMap<>();
        // The keyword list is sent as a single JSON array string.
        parametersMap.put("keywords", new JSONArray(contentSearchView.getKeywordsList()).toString());
        // Option index 0 selects OR; any other index selects AND.
        parametersMap.put("searchMode", contentSearchView.getSelectedSearchOptionIndex() == 0 ? "OR" : "AND");

        if (!Utils.isEmptyString(searchId)) {
            parametersMap.put("searchId", searchId);
        }

        parametersMap.put("offset", String.valueOf(offset));

        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.CONTENT_SEARCH_ENGINE_URL)
                .withParameters(parametersMap)
                .withTaskCode(searchGeneration)
                .responseCallback(webserviceProxyCallback)
                .build()
                .callWebservice();

        // The progress bar appears only when nothing is shown yet; paging shows the more-results
        // loader instead.
        if (visibleSearchResultList.isEmpty()) {
            contentSearchView.setProgressBarVisibility(true);
        }
    }

    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int requestId, boolean fromNetwork, JSONObject jsonObject) {
            // Replies tagged with an older generation are dropped before they touch any state.
            if (requestId != searchGeneration) return;
            parseJsonResponse(jsonObject);

            hideTopProgressBarIfVisible();

            // An empty merged list shows the no-result message; results are drawn only while at
            // least one keyword remains.
            if (sourceSearchResultList.isEmpty()) {
                showNoResultView();
            } else {
                if (!contentSearchView.getKeywordsList().isEmpty()) {
                    processSearchResult();
                }
            }
        }

        @Override
        public void onServiceError(int requestId, JSONObject jsonObject) {
            if (requestId != searchGeneration) return;
            // A service error only hides the progress bar, with no message to the user.
            hideTopProgressBarIfVisible();
        }

        @Override
        public void onNetworkError(int requestId, int errorType) {
            if (requestId != searchGeneration) return;
            hideTopProgressBarIfVisible();
            Toast.makeText(SearchActivity.this, getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
        }

        // Merges one page into sourceSearchResultList, using contains so results equal to ones
        // already held are skipped; a JSONException stops the parse and keeps whatever was read
        // before it.
        private void parseJsonResponse(JSONObject jsonObject) {
            try {
                searchId = jsonObject.getString("searchId");
                searchResultCount = jsonObject.getInt(SEARCH_RESULT_COUNT);

                JSONArray contentArray = jsonObject.getJSONArray("contents");

                for (int i = 0; i < contentArray.length(); i++) {
                    SearchResult searchResult = new SearchResult();
                    searchResult.fillObjectFromJSON(contentArray.getJSONObject(i));

                    if (!sourceSearchResultList.contains(searchResult)) {
                        sourceSearchResultList.add(searchResult);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };


    /**
     * Clears both lists and the search id and bumps the generation, so any in-flight reply is
     * ignored, then shows the default search message.
     */
    private void resetView() {
        hideTopProgressBarIfVisible();

        sourceSearchResultList.clear();
        visibleSearchResultList.clear();
        searchId = "";
        searchGeneration++;

        contentSearchView.setRecyclerViewVisible(false);
        contentSearchView.setSearchMessageVisibility(true);

        contentSearchView.setSearchMessage(getString(R.string.search_message));
    }

    private void hideTopProgressBarIfVisible() {
        if (contentSearchView.isProgressBarVisible()) {
            contentSearchView.setProgressBarVisibility(false);
        }
    }

    private void showNoResultView() {
        contentSearchView.setRecyclerViewVisible(false);
        contentSearchView.setSearchMessageVisibility(true);

        contentSearchView.setSearchMessage(getString(R.string.no_result_found));
    }

    private ContentSearchView.ContentSearchViewCallback contentSearchViewCallback = new ContentSearchView.ContentSearchViewCallback() {
        @Override
        public void onKeywordRemoved(String keyword) {
            contentSearchView.removeKeyword(keyword);

            // Removing the last keyword resets the view without a request; otherwise the remaining
            // keywords are searched again from offset 0.
            if (contentSearchView.getKeywordsList().isEmpty()) {
                resetView();
            } else {
                launchSearchRequestFromOffset(0);
            }
        }

        @Override
        public void onSearchOptionChanged() {
            // Search options updated. Relaunch new request.
            launchSearchRequestFromOffset(0);
        }

        @Override
        public void onSearchResultClickedAtIndex(int adapterPosition) {
            // Positions at or past the visible results have no SearchResult and are ignored.
            if (adapterPosition >= visibleSearchResultList.size()) {
                return;
            }

            SearchResult searchResult = visibleSearchResultList.get(adapterPosition);
            // Sorts the page list in place before the detail fragment is built from it.
            Collections.sort(searchResult.getResultPageList());

            FragmentManager fm = getSupportFragmentManager();

            SearchDetailsFragment.newInstance(searchResult.getContentId(), contentSearchView.getKeywordsList(), searchResult.getPagesNumberList())
                    .show(fm, "search_detail_fragment");
        }

        @Override
        public void onScrollBottomReached() {
            // The next page starts at the count of visible results, for example offset 20 when 20
            // of 45 are shown; nothing is requested once the visible count reaches the total.
            if (visibleSearchResultList.size() < searchResultCount) {
                launchSearchRequestFromOffset(visibleSearchResultList.size());
                contentSearchView.setMoreResultsLoaderShown(true);
            }
        }
    };


    /**
     * Rebuilds the whole cover list from the sorted source results each time, not just from the
     * newest page.
     */
    private void processSearchResult() {
        contentSearchView.setHeaderText(getString(R.string.result_found_for_keywords, searchResultCount));

        contentSearchView.setRecyclerViewVisible(true);
        contentSearchView.setSearchMessageVisibility(false);

        Collections.sort(sourceSearchResultList);

        if (!visibleSearchResultList.isEmpty()) {
            visibleSearchResultList.clear();
        }

        List<String> unavailableContentIdsList = new ArrayList<>();
        List<IssueCoverView.IssueCoverViewAdapter> coverAdaptersList = new ArrayList<>();

        for (SearchResult searchResult : sourceSearchResultList) {
            Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(searchResult.getContentId());

            // Results whose issue is not loaded are left out of the visible list for now, and
            // their content ids are collected for fetching.
            if (issue.isNil()) {
                unavailableContentIdsList.add(searchResult.getContentId());
                continue;
            } else {
                visibleSearchResultList.add(searchResult);
            }

            IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issue);
            IssueCoverView.IssueCoverViewAdapter adapter = binderVisitor.getFullAdapterForCoverThumb();

            // The cover foot shows the number of matching pages using the plural form of the page
            // string.
            adapter.coverFootText = getResources().getQuantityString(R.plurals.page, searchResult.getResultPageList().size(), searchResult.getResultPageList().size());

            coverAdaptersList.add(adapter);
        }

        contentSearchView.setViewAdapterList(coverAdaptersList);

        // With every issue loaded the more-results loader is hidden; otherwise it stays on while
        // WorkerFragment fetches the missing issues, and the next DataLoadedEvent reruns this
        // method.
        if (unavailableContentIdsList.isEmpty()) {
            contentSearchView.setMoreResultsLoaderShown(false);
        } else {
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(unavailableContentIdsList);
        }
    }

    /**
     * Any DataLoadedEvent hides the loader and rebuilds the covers, picking up issues that were
     * missing before.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent event) {
        contentSearchView.setMoreResultsLoaderShown(false);
        processSearchResult();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent downloadEvent) {
        int index = -1;

        // The index in visibleSearchResultList equals the cover's view position, because both are
        // filled in the same loop.
        for (int i = 0; i < visibleSearchResultList.size(); i++) {
            if (TextUtils.equals(downloadEvent.getIssueContentId(), visibleSearchResultList.get(i).getContentId())) {
                index = i;
                break;
            }
        }

        // The downloaded issue is not among the displayed results
        if (index < 0) {
            return;
        }

        IssueCoverView itemViewAtIndex = contentSearchView.getItemViewAtIndex(index);
        new DownloadEventVisitor(downloadEvent).visit(itemViewAtIndex);
    }

    private View.OnClickListener onBackButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
