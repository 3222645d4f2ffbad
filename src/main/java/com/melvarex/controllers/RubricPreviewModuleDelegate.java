/*
 * Binds one rubric preview entry to a horizontal cover list widget and keeps its covers in step
 * with issue downloads. configureRubricPreviewView picks the issues to show, builds one cover
 * adapter per issue and installs the click callback. It has to run first, because
 * handleDownloadEvent and refreshCovers read the entry and widget it stores. Taps on a cover hand
 * the issue to OnIssueAction, while the plus button and the position just past the last cover open
 * the rubric screen through UIActionManager.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.model.Issue;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.HorizontalCoverListWidget;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Delegate class to handle horizontal cover list view.
 */
public class RubricPreviewModuleDelegate extends ContextWrapper {
    private RubricPreviewEntry rubricPreviewEntry;
    /**
     * Issues that got a cover, in the same order as the widget's cover adapters, so a cover index
     * is also an index into this list.
     */
    private List<Issue> issueList;

    private HorizontalCoverListWidget horizontalCoverListWidget;

    /**
     * Routes widget taps; it reads issueList at tap time, so it sees whatever
     * configureRubricPreviewView collected.
     */
    private HorizontalCoverListWidget.HorizontalCoverListCallback horizontalCoverListCallback =
            new HorizontalCoverListWidget.HorizontalCoverListCallback() {
                @Override
                public void onPlusButtonClicked(String rubricId) {
                    openRubricScreen(rubricId);
                }

                @Override
                public void onItemClickedAtIndex(String rubricId, int index) {
                    // A position equal to the issue count is one past the last cover, for example
                    // index 5 with five issues, and it opens the rubric instead of an issue.
                    if (index == issueList.size()) {
                        openRubricScreen(rubricId);
                        return;
                    }

                    Issue issue = issueList.get(index);
                    new OnIssueAction(getBaseContext()).actionPerformedOnCover(issue);
                }

                private void openRubricScreen(String rubricId) {
                    // The rubric id travels as the "rubricId" parameter of an OPEN_RUBRIC_VIEW
                    // action, performed with the base context.
                    UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
                    uiAction.addParameter("rubricId", rubricId);
                    UIActionManager.performUIAction(getBaseContext(), uiAction);
                }
            };


    public RubricPreviewModuleDelegate(Context context) {
        super(context);
        issueList = new ArrayList<>();
    }

    public void configureRubricPreviewView(RubricPreviewEntry entry, HorizontalCoverListWidget horizontalCoverListWidget,
                                           boolean withContentDescription) {
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        rubricPreviewEntry = entry;
        // The rubric's overview range caps how many displayed content ids are scanned.
        int rubricDisplayLimit = genericMagDataHolder.getRubricById(entry.rubricId).getOverviewIssueDisplayRange();

        // The cap counts ids scanned, not issues kept: with a limit of 4 and ids a, b, c, d, e
        // where b has no loaded issue, only a, c and d get covers.
        for (int i = 0; i < entry.getDisplayedContentIds().size() && i < rubricDisplayLimit; i++) {
            Issue issue = genericMagDataHolder.getIssueByContentId(entry.getDisplayedContentIds().get(i));
            if (!issue.isNil()) {
                issueList.add(issue);
            }
        }

        this.horizontalCoverListWidget = horizontalCoverListWidget;

        if (withContentDescription) {
            horizontalCoverListWidget.setContentDescription(getString(R.string.first_rubric_preview_view));
        }

        HorizontalCoverListWidget.HorizontalCoverListAdapter adapter = new HorizontalCoverListWidget.HorizontalCoverListAdapter();

        // The extra shortcut view is flagged only when the entry holds more issues than the limit,
        // for example 12 issues against a limit of 8.
        adapter.isShortcutViewShown = entry.issueCount > rubricDisplayLimit;
        adapter.title = entry.title;
        adapter.description = entry.description;


        for (Issue issue : issueList) {
            IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issue);
            adapter.addCoverViewAdapter(binderVisitor.getFullAdapterForCoverThumb());
        }

        horizontalCoverListWidget.fillViewWithData(adapter);
        horizontalCoverListWidget.setTag(R.string.view_tag_key, entry.identifier);
        horizontalCoverListWidget.setHorizontalCoverListCallback(horizontalCoverListCallback);
    }


    /**
     * Any state other than RUNNING rebuilds every cover, while a running download touches only the
     * matching cover and is ignored when its content id is not among the entry's displayed ids.
     */
    public void handleDownloadEvent(IssueDownloadEvent downloadEvent) {
        // update view
        if (downloadEvent.getDownloadState() != IssueDownloadEvent.DownloadState.RUNNING) {
            refreshCovers();
        } else {
            if (!rubricPreviewEntry.getDisplayedContentIds().contains(downloadEvent.getIssueContentId())) {
                return;
            }

            // The cover position is the issue's place in issueList, which the covers follow one to
            // one: nil ids and ids past the display limit have no cover.
            int index = -1;
            for (int i = 0; i < issueList.size(); i++) {
                if (issueList.get(i).contentId.equals(downloadEvent.getIssueContentId())) {
                    index = i;
                    break;
                }
            }

            if (index > -1) {
                IssueCoverView issueCoverView = horizontalCoverListWidget.getCoverViewAtIndex(index);
                // The visitor applies the event to the single cover view found at that position.
                new DownloadEventVisitor(downloadEvent).visit(issueCoverView);
            }
        }
    }

    /**
     * Swaps each cover adapter in place for a fresh one built from the issue at the same position,
     * then refills the widget with the same list adapter, rebinding every cover from the current
     * Issue objects.
     */
    public void refreshCovers() {
        HorizontalCoverListWidget.HorizontalCoverListAdapter coverListAdapter = horizontalCoverListWidget.getHorizontalCoverListAdapter();

        List<IssueCoverView.IssueCoverViewAdapter> coverViewAdaptersList = coverListAdapter.getCoverViewAdaptersList();
        for (int i = 0; i < coverViewAdaptersList.size(); i++) {
            Issue issue = issueList.get(i);
            IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issue);
            coverListAdapter.getCoverViewAdaptersList().set(i, binderVisitor.getFullAdapterForCoverThumb());
        }

        horizontalCoverListWidget.fillViewWithData(coverListAdapter);
    }
}
