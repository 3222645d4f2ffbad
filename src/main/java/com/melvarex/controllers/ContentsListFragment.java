/*
 * Shows one rubric's issues as a cover grid and loads more issue data page by page. issueList
 * holds the rubric's issues in order, up to the first one whose data is not yet loaded.
 * fillAdaptersWithData turns that list into one cover adapter per issue, so grid positions and
 * issueList indexes match. When fewer issues are loaded than fit on a page, or the grid scrolls to
 * the bottom, WorkerFragment is asked for the next batch, and a DataLoadedEvent rebuilds the list.
 * EventBus delivers events on the main thread from onCreate until onDestroy; download events
 * update a single cover or rebuild all of them.
 */
package com.melvarex.controllers;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.views.ContentsGridView;
import com.melvarex.views.cover.IssueCoverView;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** Each of the tabs on {@link com.melvarex.controllers.ContentsListActivity}. */
@SuppressWarnings("ALL")
public class ContentsListFragment extends Fragment
{
    private GenericMagDataHolder genericMagDataHolder;
    private ContentsGridView contentsGridView;
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    private List<Issue> issueList;
    private IssueRubric issueRubric;

    /**
     * The rubric id goes into the fragment arguments, which onCreate reads back, including after
     * the system recreates the fragment.
     */
    public static ContentsListFragment newInstance(String rubricId)
    {
        ContentsListFragment fragment = new ContentsListFragment();

        Bundle bundle = new Bundle();
        bundle.putString("rubricId", rubricId);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);

        Bundle bundle = getArguments();
        final String rubricId = bundle.getString("rubricId");

        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        this.issueRubric          = genericMagDataHolder.getRubricById(rubricId);
        issueCoverViewAdaptersList = new ArrayList<>();
        issueList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        contentsGridView = new ContentsGridView(getContext());
        contentsGridView.setContentsListViewCallback(contentsListViewCallback);
        return contentsGridView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        updateIssueList();
        fillAdaptersWithData();

        // If the loaded issues fill less than one page, the next batch is requested right away
        // instead of waiting for onScrollBottomReached.
        int numOfIssuePerPage = getIssueCountPerPage();
        if(issueList.size() < numOfIssuePerPage)
            loadMoreContentIfAvailable();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();
    }

    private void loadMoreContentIfAvailable()
    {
        // Nothing is requested once every issue counted by the rubric is in issueList; the
        // progress indicator stays on until onDataLoaded hides it.
        if(issueList.size() < issueRubric.getIssueCount())
        {
            List<String> contentIdsForFetchRequest = getContentIdsForFetchRequest();
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(contentIdsForFetchRequest);
            contentsGridView.setProgressShown(true);
        }
    }

    //region infrastructure
    /*
     * We always want to have same number of covers to appear in each full row of the GridView.
     * The number of displayed covers depends on the GridView's orientation.
     * When we try to update the adapter list from db we would like instance of
     * Issue class for all the covers that are present in last couple of GridView's rows,
     * also the number of adapters/covers should be multiple of getIssueCountPerPage().
     * If we don't proceed like that the user may see issues in covers ordering when
     * new issues are added.
     */
    private List<String> getContentIdsForFetchRequest()
    {
        List<String> contentIdsForFetchRequest;

        // Index of the first related issue with no loaded data; it stays 0 if every one is loaded.
        int firstNilContentIssueIndex = 0;
        String currentFirstNilContentId;
        for(int index = 0; index < issueRubric.getRelatedContentIdsList().size(); index++)
        {
            currentFirstNilContentId = issueRubric.getRelatedContentIdsList().get(index);
            Issue issueForCurrentFirstNilContentId = genericMagDataHolder.getIssueByContentId(currentFirstNilContentId);
            if(issueForCurrentFirstNilContentId.isNil())
            {
                firstNilContentIssueIndex = index;
                break;
            }
        }

        int numOfIssuesPerPage = getIssueCountPerPage();
        // The end index rounds the first nil index up to the next page boundary, or a full page
        // beyond it when the index already sits on a boundary. With 12 per page, index 14 ends at
        // 24 and index 24 ends at 36, and both are capped at the list size.
        int indexRemainder     = firstNilContentIssueIndex % numOfIssuesPerPage;
        int endFetchIndex      = firstNilContentIssueIndex + (indexRemainder > 0 ? (numOfIssuesPerPage - indexRemainder) : numOfIssuesPerPage);
        endFetchIndex          = Math.min(endFetchIndex, issueRubric.getRelatedContentIdsList().size());
        // subList returns a view backed by the rubric's list, not a copy.
        contentIdsForFetchRequest = issueRubric.getRelatedContentIdsList().subList(firstNilContentIssueIndex, endFetchIndex);

        return contentIdsForFetchRequest;
    }

    private int getIssueCountPerPage()
    {
        // Allows six rows of covers in portrait and four in landscape; with 3 columns that is 18
        // or 12 issues.
        int defaultIssueCountPerPage = 6;
        int numberOfColumns          = getResources().getInteger(R.integer.number_of_columns_for_issues);
        defaultIssueCountPerPage     *= numberOfColumns;

        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(isLandscape)
        {
            defaultIssueCountPerPage = 4;
            defaultIssueCountPerPage *= numberOfColumns;
        }

        return defaultIssueCountPerPage;
    }

    private void updateIssueList()
    {
        if(!issueList.isEmpty())
            issueList.clear();

        for(String currentRelatedContentId : this.issueRubric.getRelatedContentIdsList())
        {
            Issue currentIssue = genericMagDataHolder.getIssueByContentId(currentRelatedContentId);
            // Stops at the first nil issue, so issueList is always a gap-free prefix of the
            // rubric's related contents and its indexes line up with the grid.
            if(!currentIssue.isNil())
                issueList.add(currentIssue);
            else
                break;
        }
    }

    private void fillAdaptersWithData()
    {
        if(!issueCoverViewAdaptersList.isEmpty())
            issueCoverViewAdaptersList.clear();

        for(Issue currentIssue : this.issueList)
        {
            // Each issue gets a fresh, fully bound adapter, and the grid receives the whole list
            // at once.
            final IssueBinderVisitor issueBinderVisitor                           = new IssueBinderVisitor(currentIssue);
            final IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = issueBinderVisitor.getFullAdapterForCoverThumb();

            this.issueCoverViewAdaptersList.add(issueCoverViewAdapter);
        }

        contentsGridView.updateAdaptersWithData(issueCoverViewAdaptersList);
    }

    //endregion

    //region callbacks

    private ContentsGridView.ContentsListViewCallback contentsListViewCallback = new ContentsGridView.ContentsListViewCallback()
    {
        @Override
        public void onItemClickedAtIndex(int index)
        {
            // Positions past the loaded issues are ignored, so only cells backed by issueList open
            // an issue.
            if(index >= issueList.size())
                return;

            final Issue currentIssue = issueList.get(index);
            final FragmentActivity currentActivity = getActivity();

            new OnIssueAction(currentActivity).actionPerformedOnCover(currentIssue);
        }

        @Override
        public void onScrollBottomReached()
        {
            loadMoreContentIfAvailable();
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent event)
    {
        // Hides the progress indicator shown by loadMoreContentIfAvailable and rebuilds the list
        // and the covers from the holder's current data.
        contentsGridView.setProgressShown(false);
        this.updateIssueList();
        this.fillAdaptersWithData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent event)
    {
        // Any state other than RUNNING rebuilds every cover adapter, while RUNNING events update
        // only the cover of the issue being downloaded.
        if(event.getDownloadState() != IssueDownloadEvent.DownloadState.RUNNING)
        {
            refreshCovers();
            return;
        }

        // A negative index means the issue is not among the loaded ones, so there is no cover to
        // update.
        int issueIndex = issueRubric.getIssueIndexByContentId(issueList, event.getIssueContentId());
        if(issueIndex < 0)
            return;

        IssueCoverView issueCoverView = contentsGridView.getCoverViewAtIndex(issueIndex);
        new DownloadEventVisitor(event).visit(issueCoverView);
    }

    private void refreshCovers()
    {
        // Relies on the grid's adapter list being as long as issueList, as fillAdaptersWithData
        // leaves it; each adapter is replaced in place and the grid is redrawn once.
        for(int index = 0; index < contentsGridView.getIssueCoverViewAdaptersList().size(); index++)
        {
            IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issueList.get(index));
            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = issueBinderVisitor.getFullAdapterForCoverThumb();
            contentsGridView.getIssueCoverViewAdaptersList().set(index, issueCoverViewAdapter);
        }
        contentsGridView.notifyAdapterDataSetChanged();
    }
    //endregion

    @Override
    public void onDestroy()
    {
        // Unregisters before the superclass teardown so no further events reach this fragment.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }
}
