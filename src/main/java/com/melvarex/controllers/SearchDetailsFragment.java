/*
 * Shows, as a full-screen dialog, the pages of one issue where search keywords were found: a
 * header with the issue cover and one item per matching page. The arguments carry a content id,
 * the keywords and the page indices. onActivityCreated resolves the issue from the shared data
 * holder, builds the view adapters and hands a reader bundle to the cover delegate. Tapping a page
 * opens the reader at that page when the issue is stored locally; otherwise a dialog asks for a
 * download. While attached, the fragment listens on the default EventBus for price, unlock,
 * billing and download events, which update the cover buttons, and it acts on billing events only
 * while resumed.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.TriangleViewBinder;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.views.search.SearchDetailsHeaderView;
import com.melvarex.views.search.SearchDetailsItemView;
import com.melvarex.views.search.SearchDetailsLayout;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchDetailsFragment extends AppCompatDialogFragment {

    //VIEW
    private SearchDetailsLayout searchDetailsLayout;

    //DATA
    private Issue selectedIssue;
    /**
     * After onActivityCreated this is never null, because it falls back to an empty list when the
     * key is missing from the arguments.
     */
    private ArrayList<String> searchKeywords;
    /**
     * Page indices in the order the search produced them. Item views are built in this same order,
     * so a clicked item index maps straight back into this list.
     */
    private ArrayList<Integer> pagesList;

    private OnBillingEventAction onBillingEventAction;

    /**
     * True only between onResume and onPause. It gates the billing handling, so billing UI and
     * progress dismissal are driven only by a resumed fragment.
     */
    private boolean isVisibleToUser;

    /**
     * Created in onCreateView from the inflated layout's cover, overlay and button views, then
     * given the reader bundle and configured with the issue in onActivityCreated.
     */
    private XlCoverDelegate xlCoverDelegate;

    /**
     * Packs the arguments into a Bundle so they survive fragment re-creation. Both lists are cast
     * to ArrayList, so callers must pass ArrayList instances or the cast throws
     * ClassCastException.
     */
    public static SearchDetailsFragment newInstance(String contentId, List<String> searchKeywords, List<Integer> searchResultPages){
        SearchDetailsFragment fragment = new SearchDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("contentId", contentId);
        bundle.putStringArrayList("search_keywords", (ArrayList<String>) searchKeywords);
        bundle.putIntegerArrayList("search_result_pages_list", (ArrayList<Integer>)searchResultPages);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with the full-screen theme makes the dialog cover the screen without a
        // title bar. setStyle has to run before the dialog is created, which is why it is called
        // in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration here is paired with unregistration in onDetach, so the @Subscribe methods
        // receive events only while the fragment is attached.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        searchDetailsLayout = (SearchDetailsLayout) inflater.inflate(R.layout.search_details_layout, container, false);
        // These two callbacks route back presses, page taps and the header's details button to the
        // fields defined further down.
        searchDetailsLayout.setSearchDetailsLayoutCallback(searchDetailsLayoutCallback);
        searchDetailsLayout.setSearchDetailHeaderViewCallback(searchDetailHeaderViewCallback);
        xlCoverDelegate = new XlCoverDelegate(searchDetailsLayout.getCoverImageView(), searchDetailsLayout.getCoverLayerView(), searchDetailsLayout.getPreviewButtonTextView(), searchDetailsLayout.getMainActionButtonTextView());
        return searchDetailsLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onBillingEventAction = new OnBillingEventAction(getContext());

        String contentId = getArguments().getString("contentId", "");

        searchKeywords = getArguments().getStringArrayList("search_keywords");
        if(searchKeywords == null){
            searchKeywords = new ArrayList<>();
        }

        pagesList = getArguments().getIntegerArrayList("search_result_pages_list");
        if(pagesList == null){
            pagesList = new ArrayList<>();
        }

        // Every later step reads this field: the thumbnails, the header, the reader bundle and
        // click handling.
        selectedIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);

        SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter headerViewAdapter = generateAdapterForHeaderView();
        List<SearchDetailsItemView.SearchDetailsItemViewAdapter> adapters = new ArrayList<>();
        for (int pageIndex: pagesList){
            SearchDetailsItemView.SearchDetailsItemViewAdapter adapter = new SearchDetailsItemView.SearchDetailsItemViewAdapter();
            // The thumbnail URL uses the zero-based index, read before the increment on the next
            // line.
            adapter.coverUrl = Utils.getSmallThumbUrlForIssueAtPageIndex(selectedIssue, pageIndex);
            // ++pageIndex turns the zero-based index into a one-based page number for the label,
            // so index 0 becomes page 1 and index 9 becomes page 10. Only the loop copy changes;
            // pagesList keeps its values.
            adapter.title = String.format(Locale.getDefault(), getString(R.string.page_number), ++pageIndex);

            adapters.add(adapter);
        }

        //Update search_details_header view
        String headerLabel = getString(R.string.pages_found_for_keywords, pagesList.size(), Utils.formatStringList(searchKeywords));

        // The header label carries the match count and the keywords joined by
        // Utils.formatStringList. With no pages it reports zero and the item list is empty.
        searchDetailsLayout.fillViewWithData(headerViewAdapter, headerLabel, adapters);
        // The delegate receives the same keyword and sorted-page bundle that page taps send to the
        // reader, and it receives it before configureViewWithData runs with the issue.
        Bundle data = generateReaderParamsBundle();
        xlCoverDelegate.setReaderParams(data);
        xlCoverDelegate.configureViewWithData(selectedIssue);
    }

    private SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter generateAdapterForHeaderView(){
        SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter adapter = new SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter();
        adapter.coverUrl = selectedIssue.coverURL;
        adapter.coverSpareUrl = selectedIssue.coverSpareURL;
        adapter.coverTimestamp = selectedIssue.coverTimestamp;
        adapter.coverName = selectedIssue.issueName;
        adapter.triangleViewAdapter = new TriangleViewBinder().getTriangleViewAdapterForIssue(selectedIssue);
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisibleToUser = true;
    }

    @Override
    public void onPause() {
        // The flag is cleared before super.onPause, so billing events delivered during the pause
        // no longer reach the handler.
        isVisibleToUser = false;
        super.onPause();
    }

    private SearchDetailsLayout.SearchDetailsLayoutCallback searchDetailsLayoutCallback = new SearchDetailsLayout.SearchDetailsLayoutCallback() {
        @Override
        public void onBackButtonPressed() {
            dismiss();
        }

        @Override
        public void onItemClickedAtIndex(int index) {
            // Reading requires the issue to be on local storage. START_PAGE comes from pagesList
            // at the tapped index: with pagesList [12, 3], tapping index 1 opens the reader at
            // page index 3.
            if(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(selectedIssue)){
                Bundle data = generateReaderParamsBundle();
                data.putInt("START_PAGE", pagesList.get(index));
                ReadIssueAction readIssueAction = new ReadIssueAction(getContext());
                readIssueAction.execute(selectedIssue, data);
            }else {
                // The title uses the app_name string from a different R class than the message and
                // button text.
                new MaterialDialog.MaterialDialogBuilder(getContext()).withTitle(getString(com.melvarex.fcad.R.string.app_name))
                        .withMessage(getString(R.string.download_issue_to_read_it))
                        .setPositiveButton(R.string.ok)
                        .build().showDialog();
            }
        }
    };

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing with commitAllowingStateLoss means showing the dialog after the host saved
        // its state does not throw; such a commit may then be lost on restore. An
        // IllegalStateException, for example when this fragment is already added, is logged and
        // ignored.
        try{
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        }catch(IllegalStateException e1) {
            //The fragment is already visible.
            e1.printStackTrace();
        }
    }

    private Bundle generateReaderParamsBundle(){
        Bundle data = new Bundle();
        data.putStringArrayList("search_keywords", searchKeywords);

        // Sorting a copy keeps pagesList in item order, which onItemClickedAtIndex relies on. For
        // example, pagesList [12, 3, 7] gives the reader [3, 7, 12], while item 0 still maps to
        // 12.
        ArrayList<Integer> pagesListSortedCopy = new ArrayList<>(pagesList); //To avoid modifying class-level member
        Collections.sort(pagesListSortedCopy);
        data.putIntegerArrayList("search_result_pages_list", pagesListSortedCopy);
        return data;
    }

    private SearchDetailsHeaderView.SearchDetailHeaderViewCallback searchDetailHeaderViewCallback = new SearchDetailsHeaderView.SearchDetailHeaderViewCallback() {
        @Override
        public void onDetailsButtonPressed() {
            // Opens the full issue view for this content id through UIActionManager, without
            // dismissing this dialog.
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
            uiAction.addParameter("contentId", selectedIssue.contentId);
            UIActionManager.performUIAction(getContext(), uiAction);
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(final QueryPriceResultEvent queryPriceResultEvent){
        //No need to test if the data concerns this detail view, always applicable.
        if (queryPriceResultEvent.areNewDataAvailable()){
            // Refreshes only when the event reports new price data; other price results are
            // ignored.
            xlCoverDelegate.refreshMainButtonTitle();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent){
        // The progress message is dismissed only while resumed, but the buttons are reconfigured
        // even while paused, so they reflect the unlocked state.
        if(isVisibleToUser){
            onBillingEventAction.dismissProgressMessageIfAny();
        }
        xlCoverDelegate.configureButtons();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent){
        if(isVisibleToUser){
            // Billing events that arrive while paused are dropped, not queued.
            onBillingEventAction.handleBillingEvent(billingEvent, getView());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent event){
        // Each download event is passed on without checking which issue it concerns or whether the
        // fragment is resumed.
        xlCoverDelegate.handleDownloadEvent(event);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Mirrors the registration in onAttach, so no events are delivered after detach.
        EventBus.getDefault().unregister(this);
    }
}
