package com.melvarex.views;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the issue covers of one rubric, built in code. A loader row at the end shows while more
 * issues are fetched, and reaching the bottom asks the callback for the next ones.
 */
public class ContentsGridView extends RecyclerView {

    /**
     * Held weakly, so the owner has to keep its own reference or the calls are dropped.
     */
    public interface ContentsListViewCallback {
        void onItemClickedAtIndex(int index);
        void onScrollBottomReached();
    }

    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Weak so the grid doesn't keep its owner alive.
     */
    private WeakReference<ContentsListViewCallback> contentsListViewCallbackWeakReference;

    public ContentsGridView(Context context) {
        super(context);

        // The adapter keeps this list instance, so it is only ever changed in place.
        issueCoverViewAdaptersList = new ArrayList<>();
        issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);

        // Final so the span lookup below can read it.
        final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);
        gridLayoutManager = new GridLayoutManager(context, columnsCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Covers take one column; the loader row takes the whole row.
                return issuesVerticalRecyclerAdapter.getItemViewType(position) == IssuesVerticalRecyclerAdapter.VIEW_TYPE_COVER ? 1 : columnsCount;
            }
        });
        setLayoutManager(gridLayoutManager);

        EqualSpacingItemDecoration equalSpacingItemDecoration = new EqualSpacingItemDecoration(Utils.computeSpacingForIssueGridView(context), EqualSpacingItemDecoration.GRID);
        equalSpacingItemDecoration.setVerticalSpaceShrunk(true);
        addItemDecoration(equalSpacingItemDecoration);

        setAdapter(issuesVerticalRecyclerAdapter);
        // Taps go through RecyclerItemClickListener; long presses do nothing.
        addOnItemTouchListener(new RecyclerItemClickListener(context, onRecycledItemClickListener));
        addOnScrollListener(onScrollListener);

        // Starts as an empty reference, so get() can be called before a callback is set.
        contentsListViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setContentsListViewCallback(ContentsListViewCallback contentsListViewCallback) {
        contentsListViewCallbackWeakReference = new WeakReference<>(contentsListViewCallback);
    }

    /**
     * Shows or hides the loader row. While it shows, reaching the bottom asks for nothing more.
     */
    public void setProgressShown(boolean shown) {
        issuesVerticalRecyclerAdapter.setProgressViewShown(shown);
        // The whole set is refreshed, since the loader row appears or goes at the end.
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the items into the grid's own list. Passing getIssueCoverViewAdaptersList itself
     * would clear that list before the copy and leave the grid empty.
     */
    public void updateAdaptersWithData(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList.clear();
        this.issueCoverViewAdaptersList.addAll(issueCoverViewAdaptersList);
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * The list the grid shows; after changing it, call notifyAdapterDataSetChanged.
     */
    public List<IssueCoverView.IssueCoverViewAdapter> getIssueCoverViewAdaptersList() {
        return issueCoverViewAdaptersList;
    }

    public void notifyAdapterDataSetChanged() {
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Returns null for a cover that is not on screen, since it has no view then.
     */
    public IssueCoverView getCoverViewAtIndex(int index) {
        // Also null before the first layout. The cast expects the index to be a cover, not the
        // loader row.
        IssueCoverView.IssueViewHolder issueViewHolder = (IssueCoverView.IssueViewHolder) findViewHolderForAdapterPosition(index);
        return issueViewHolder == null ? null : issueViewHolder.getIssueCoverView();
    }

    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The click is dropped when no callback is set or it has been collected.
            if (contentsListViewCallbackWeakReference.get() != null) {
                contentsListViewCallbackWeakReference.get().onItemClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    private OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only a downward scroll that brings the last row into sight asks for more; layout passes
            // (dy == 0) never do. The loader row shown by the owner while it fetches keeps this from
            // asking again.
            if (dy > 0 && !issuesVerticalRecyclerAdapter.isProgressViewShown() && contentsListViewCallbackWeakReference.get() != null
                    && gridLayoutManager.findLastVisibleItemPosition() >= gridLayoutManager.getItemCount() - 1) {
                // Without the loader row shown, every further downward scroll at the bottom calls
                // this again.
                contentsListViewCallbackWeakReference.get().onScrollBottomReached();
            }
        }
    };
}
