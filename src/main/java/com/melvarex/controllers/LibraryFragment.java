/*
 * Shows the user's library as a grid of issue covers, holding both issues still in the download
 * queue and issues already on storage. refreshCoverAdapters rebuilds issuesArrayList and one cover
 * adapter per issue in the same order, so every grid index from LibraryView (cover clicks,
 * deletion selections, saved selections) is a position in that list. Deletion runs as a background
 * task under REFRESH_LIBRARY_TASK_ID, and a WorkerEvent with that id triggers a full refresh.
 * EventBus subscribers for download, worker, billing and unlock events run on the main thread and
 * refresh covers and disk figures. The fragment is registered on the bus from onCreate until
 * onDestroy.
 */
package com.melvarex.controllers;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.events.WorkerEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CoverBandPlacement;
import com.melvarex.model.Issue;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.utils.Utils;
import com.melvarex.views.DeletionGridView;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.library.EmptyLibraryView;
import com.melvarex.views.library.LibraryView;
import com.melvarex.views.widget.ToolbarWidget;
import com.melvarex.views.widget.TriangleView;
import com.google.android.material.appbar.AppBarLayout;
import com.pelrilin.kabibi.BackButtonDelegate;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LibraryFragment extends Fragment {

    /**
     * Used both to launch the deletion task and to pick out its WorkerEvent in
     * onWorkerEventReceived.
     */
    public static final String REFRESH_LIBRARY_TASK_ID =
            "refresh_library_task";
    /**
     * Bundle keys that carry deletion mode and the selected grid positions across recreation.
     */
    public static final String DELETION_MODE_ACTIVATED =
            "deletionModeActivated";
    public static final String SELECTED_INDEXES_ARRAY =
            "indexArray";
    private GenericMagDataHolder genericMagDataHolder;
    private LocalStorageManager localStorageManager;
    private DownloadManager downloadManager;
    private SecureDataHandler secureDataHandler;
    private LibraryView libraryView;
    /**
     * Replaced on every refresh; position i matches adapter i and grid cell i, so a position kept
     * across a refresh may point to a different issue.
     */
    private List<Issue> issuesArrayList;
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    /**
     * True only between onResume and onPause; billing events are dropped and progress messages
     * left alone while it is false.
     */
    private boolean isVisibleToUser;
    private OnBillingEventAction onBillingEventAction;

    /**
     * The empty-library button sends the user to the overview screen through MainActivity.
     */
    private EmptyLibraryView.EmptyLibraryViewCallback emptyLibraryViewCallback
            = new EmptyLibraryView.EmptyLibraryViewCallback() {
        @Override
        public void onButtonClicked() {
            ((MainActivity)getActivity()).showOverview();
        }
    };

    private DeletionGridView.DeletionGridViewCallback deletionGridViewCallback
            = new DeletionGridView.DeletionGridViewCallback() {

        @Override
        public void onDeleteButtonClicked(final List<Integer> indexList) {
            // No confirmation dialog is shown for an empty selection.
            if(indexList.isEmpty())
                return;

            MaterialDialog.MaterialDialogBuilder materialDialogBuilder =
                    new MaterialDialog.MaterialDialogBuilder(getContext())
                            .withTitle(getString(R.string.deletion_popup_title))
                            .withMessage(getResources()
                                .getQuantityString(R.plurals.confirm_deletion_message,
                                    indexList.size(), indexList.size()));

            materialDialogBuilder.setPositiveButton(
                    R.string.delete,
                    new Runnable() {
                        @Override
                        public void run() {
                            // The list is copied when the user confirms, because the background
                            // task can run after a refresh has replaced issuesArrayList; the
                            // selected indexes stay tied to the list that was on screen.
                            final int deletedIssueCount = indexList.size();
                            final List<Issue> issuesToDelete = new ArrayList<>(issuesArrayList);
                            WorkerFragment.getWorkerFragment().launchBackgroundTask(
                                    REFRESH_LIBRARY_TASK_ID,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // requireNonNull throws if the fragment is no longer
                                            // attached when the task runs.
                                            SharedPreferences sharedPreferences =
                                                    PreferenceManager.getDefaultSharedPreferences(
                                                        Objects.requireNonNull(getContext()));
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            for(Integer issueIndex : indexList) {
                                                // Indexes outside the copy are skipped; for example
                                                // with three issues and indexes [0, 4], only issue 0
                                                // is deleted and only its preference removed.
                                                if (issueIndex < issuesToDelete.size()) {
                                                    deleteIssue(issuesToDelete.get(issueIndex));
                                                    // Drops the saved page-number preference for this
                                                    // issue, read from the copy taken on confirm.
                                                    editor.remove(
                                                        getString(R.string.page_number_preference_name,
                                                            issuesToDelete.get(issueIndex).contentId));
                                                }
                                            }
                                            // All preference removals are committed in one
                                            // asynchronous apply after the loop.
                                            editor.apply();
                                            //Refresh local storage only when there are items to delete
                                            if (deletedIssueCount > 0){
                                                // deletedIssueCount is the number of selected
                                                // indexes, so it also counts indexes skipped above.
                                                localStorageManager.refreshStoredIssuesMap();
                                            }
                                        }
                                    });
                        }
                    });
            materialDialogBuilder.setNegativeButton(
                    R.string.cancel);
            materialDialogBuilder
                    .build()
                    .showDialog();
        }

        // A queued issue only has its download cancelled, with no storage deletion and no
        // analytics tag; any other issue sends an owned or preview deletion tag and is then
        // removed from local storage.
        private void deleteIssue(Issue issue) {
            if (downloadManager.isIssueInDownloadQueue(issue)) {
                downloadManager.cancelDownload(issue);
            } else {
                AnalyticTag tag = AnalyticTag.newInstance("édition_supprimée");
                if (!secureDataHandler.isIssueOwned(issue))
                    tag = AnalyticTag.newInstance("preview_supprimée");
                tag.addParameter("code", issue.idForPublisher);
                tag.addParameter("contentId", issue.contentId);
                AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);

                localStorageManager.deleteIssue(issue);
            }
        }

        @Override
        public void onCoverClickedAtIndex(Integer index) {
            // The index is a position in issuesArrayList; the reader opens only for issues already
            // on storage, so tapping a cover that is still downloading does nothing.
            Issue selectedIssue = issuesArrayList.get(index);
            if(localStorageManager.isIssueOnStorage(selectedIssue))
                new ReadIssueAction(getContext()).execute(selectedIssue);
        }
    };

    /**
     * The guards keep stop from running with no active download and restart from running while one
     * is active; restart resumes the download manager's current issue, not necessarily the cover
     * that was tapped.
     */
    private CoverLayerView.CoverLayerViewCallback coverLayerViewCallback = new CoverLayerView.CoverLayerViewCallback() {
        @Override
        public void onStopDownloadButtonClicked() {
            if (downloadManager.isDownloadRunning()) {
                downloadManager.stopDownload();
            }
        }

        @Override
        public void onRestartDownloadButtonClicked() {
            if (!downloadManager.isDownloadRunning()) {
                downloadManager.continueDownloadForIssue(downloadManager.getCurrentlyDownloadingIssue());
            }
        }

    };

    /**
     * A back press in deletion mode leaves that mode and is consumed; otherwise false lets the
     * activity handle it.
     */
    private BackButtonDelegate backButtonDelegate = new BackButtonDelegate() {
        @Override
        public boolean onBackButtonPressedEventHandled() {
            if(libraryView.isDeletionModeActivated()) {
                libraryView.resetView();
                return true;
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribers below use libraryView, which is set in onCreateView.
        EventBus.getDefault().register(this);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        downloadManager = DownloadManager.getDownloadManager();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // Created once and then cleared and refilled in place by addAdaptersToList.
        issueCoverViewAdaptersList = new ArrayList<>();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(
                R.layout.library_layout,
                container,
                false);
        final ToolbarWidget toolbarWidget = layout.findViewById(R.id.toolbar);
        toolbarWidget.setToolbarTitle(getString(R.string.my_editions));
        toolbarWidget.setUpInitialMenu();

        //Disable toolbar scrolling on tablets and in portrait orientation
        if (getResources().getBoolean(R.bool.deviceIsATablet) ||
                getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
            // The cast needs the toolbar to sit inside an AppBarLayout; scroll flags of 0 keep it
            // fixed.
            AppBarLayout.LayoutParams toolbarWidgetLayoutParams =
                    (AppBarLayout.LayoutParams) toolbarWidget.getLayoutParams();
            toolbarWidgetLayoutParams.setScrollFlags(0);
        }

        libraryView = layout.findViewById(R.id.library_view);
        libraryView.setToolbarWidget(toolbarWidget);
        libraryView.seDeletionGridViewCallback(deletionGridViewCallback);
        libraryView.setEmptyLibraryViewCallback(emptyLibraryViewCallback);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //set up listeners
        onBillingEventAction = new OnBillingEventAction(getContext());
        //Set the image for the cover empty library view.
        Issue aLaUneIssue = getALaUneIssue();
        // With no featured issue the default empty view is shown; otherwise the empty view shows
        // that issue's cover, with a spare URL and timestamp.
        if (aLaUneIssue.isNil()) {
            libraryView.showDefaultEmptyView(false);
        } else {
            libraryView.showDefaultEmptyView(true);
            libraryView.setEmptyLibraryCoverUrl(aLaUneIssue.coverURL, aLaUneIssue.coverSpareURL, aLaUneIssue.coverTimestamp);
        }
        showDiskInformation();
        // Must run before selections are restored below, so the restored indexes apply to the
        // rebuilt grid.
        refreshCoverAdapters();

        //Listen for BackButton's events.
        ((MainActivity)getActivity()).setBackButtonDelegate(backButtonDelegate);

        // Selections are restored only when deletion mode was active at save time.
        if(savedInstanceState != null
                && savedInstanceState.getBoolean(DELETION_MODE_ACTIVATED)) {
            int[] selectedIndexArray =
                    savedInstanceState.getIntArray(SELECTED_INDEXES_ARRAY);
            libraryView.setSelectedIndexList(selectedIndexArray);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume.
        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();
        isVisibleToUser = true;
    }

    @Override
    public void onPause() {
        isVisibleToUser = false;
        super.onPause();
    }

    private void showDiskInformation() {
        // Passes total and available internal memory, read fresh on each call, to the view.
        libraryView.setDiskSpaceInformation(
                Utils.getTotalInternalMemorySize()
                ,Utils.getAvailableInternalMemorySize());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved if the view was never created.
        if(libraryView == null)
            return;

        outState.putBoolean(
                DELETION_MODE_ACTIVATED,
                libraryView.isDeletionModeActivated());

        outState.putIntArray(
                SELECTED_INDEXES_ARRAY,
                libraryView.getSelectedIndexArray());
    }


    /**Loops through genericMagDataHolder to retrieve the last issue entered in À la une
     * if issue is nil, choose the first one displayed in the first rubric preview.*/
    private Issue getALaUneIssue(){
        // The loop does not break, so the last A_LA_UNE entry wins: for entries [A_LA_UNE x,
        // RUBRIC_PREVIEW y, A_LA_UNE z] the result is z's issue. If that issue is nil, or there is
        // no such entry, the first RUBRIC_PREVIEW entry's first displayed content id is used;
        // get(0) needs that list to be non-empty.
        Issue aLaUneIssue= new Issue();
        for(OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries()) {
            if(overviewEntry.entryType == OverviewEntry.EntryType.A_LA_UNE) {
                ALaUneEntry aLaUneEntry = (ALaUneEntry) overviewEntry;
                aLaUneIssue= genericMagDataHolder.getIssueByContentId(aLaUneEntry.contentId);
            }
        }
        if (aLaUneIssue.isNil()) {
            for (OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries()) {
                if (overviewEntry.entryType == OverviewEntry.EntryType.RUBRIC_PREVIEW) {
                    RubricPreviewEntry rubricPreviewEntry = (RubricPreviewEntry) overviewEntry;
                    aLaUneIssue = genericMagDataHolder.getIssueByContentId(rubricPreviewEntry.getDisplayedContentIds().get(0));
                    return aLaUneIssue;
                }
            }
        }
        return aLaUneIssue;
    }

    private void refreshCoverAdapters() {
        // Downloads come first in queue order, then stored issues sorted newest download first,
        // skipping any already present by Issue.equals. Example: downloads [A], stored [B at 5, A
        // at 9, C at 7] sorts to [A, C, B] and merges to [A, C, B].
        List<Issue> downloadingIssues = downloadManager.getDownloadsList();
        List<Issue> onStorageIssues = localStorageManager.getOnStorageIssuesList();
        Collections.sort(onStorageIssues, Collections.reverseOrder(new Comparator<Issue>() {
            @Override
            public int compare(Issue issue, Issue otherIssue) {
                return Long.compare(localStorageManager.getDownloadTimestampForIssue(issue),localStorageManager.getDownloadTimestampForIssue(otherIssue));
            }
        }));

        //Merge onStorage & downloadingIssues lists
        issuesArrayList = new ArrayList<>();
        issuesArrayList.addAll(downloadingIssues);
        for(Issue issue : onStorageIssues) {
            if(!issuesArrayList.contains(issue))
                issuesArrayList.add(issue);
        }

        addAdaptersToList(issuesArrayList);
        libraryView.fillContentsGridViewWithData(issueCoverViewAdaptersList);
        // Sent as a string user property after each rebuild.
        AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("nb_éditions_téléchargées", Integer.toString(issuesArrayList.size()));
    }

    private void addAdaptersToList(List<Issue> searchResultIssuesAsList) {
        // Clearing keeps adapter order identical to the issue list passed in.
        if (!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }

        for(Issue issue : searchResultIssuesAsList) {
            IssueCoverView.IssueCoverViewAdapter adapter = getIssueBinderVisitor(issue);
            issueCoverViewAdaptersList.add(adapter);
        }
    }

    /**
     * Every library cover gets the shared stop/restart callback and no on-storage icon; issues not
     * owned get a rotated preview band whose side follows COVER_BAND_PLACEMENT_STRATEGY.
     */
    private IssueCoverView.IssueCoverViewAdapter getIssueBinderVisitor(Issue issue) {
        IssueCoverView.IssueCoverViewAdapter adapter = new IssueBinderVisitor(issue).getBaseAdapterForCoverThumb();

        adapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;

        adapter.onStorageIconVisible = false;
        adapter.triangleViewAdapter = new TriangleView.TriangleViewAdapter();
        adapter.triangleViewAdapter.triangleViewEnabled = !secureDataHandler.isIssueOwned(issue);
        if(adapter.triangleViewAdapter.triangleViewEnabled) {
            adapter.triangleViewAdapter.rotatedText = getString(R.string.preview);
            adapter.triangleViewAdapter.rotatedToLeft = (AppParameters.COVER_BAND_PLACEMENT_STRATEGY == CoverBandPlacement.LEFT);
        }

        return adapter;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent event) {
        // A pending cancellation changes nothing, not even the disk figures.
        if (event.getDownloadState() == IssueDownloadEvent.DownloadState.PENDING_CANCELLED) {
            return;
        }

        // Progress updates only the matching cover, without rebuilding the grid.
        if (event.getDownloadState() == IssueDownloadEvent.DownloadState.RUNNING) {
            int issueIndex = getIssueIndexByContentId(issuesArrayList, event.getIssueContentId());
            IssueCoverView issueCoverView =
                    libraryView.getCoverViewAtIndex(issueIndex);
            DownloadEventVisitor eventVisitor = new DownloadEventVisitor(event);
            eventVisitor.visit(issueCoverView);
        } else if (event.getDownloadState() == IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED) {
            refreshCoverAdapters();
            libraryView.resetView();
        } else {
            // The selection is read before the rebuild and put back only if deletion mode is still
            // on; it is restored by position, so reordered issues may change which covers are
            // selected.
            int[] selectedIndexArray
                    = libraryView.getSelectedIndexArray();
            refreshCoverAdapters();
            //if previous deletion mode, restore it
            if(libraryView.isDeletionModeActivated())
                libraryView.setSelectedIndexList(selectedIndexArray);
        }
        // Runs for every state except PENDING_CANCELLED.
        showDiskInformation();
    }

    /**
     * Linear search using null-safe TextUtils.equals; returns -1 when no issue matches.
     */
    private int getIssueIndexByContentId(List<Issue> list, String contentId) {
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals((list.get(i)).contentId, contentId))
                return i;
        }
        return -1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWorkerEventReceived(WorkerEvent event) {
        // Worker events from other tasks are ignored.
        if(TextUtils.equals(event.getTaskId(),
                LibraryFragment.REFRESH_LIBRARY_TASK_ID))
            refreshAndResetLibraryView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent event) {
        if(!isVisibleToUser)
            return;

        onBillingEventAction.handleBillingEvent(event, getView());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent event) {
        // The progress message is dismissed only when visible, but the grid is always rebuilt so
        // ownership and preview bands match the unlocked content.
        if(isVisibleToUser)
            onBillingEventAction.dismissProgressMessageIfAny();

        refreshAndResetLibraryView();
    }

    /**
     * resetView leaves deletion mode, so any selection is dropped.
     */
    private void refreshAndResetLibraryView() {
        refreshCoverAdapters();
        libraryView.resetView();
        showDiskInformation();
    }

    @Override
    public void onDestroy() {
        // Unregister the registered event.
        EventBus.getDefault().unregister(this);
        // Unregistering here pairs with the registration in onCreate, so no events arrive after
        // destruction.
        super.onDestroy();
    }
}
