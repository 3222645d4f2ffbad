package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.melvarex.views.widget.ToolbarWidget;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the library's issue covers with a deletion mode. The toolbar's delete item puts a check
 * on every cover; taps then select covers instead of opening them, and the toolbar's delete
 * action hands the selected indexes to the callback.
 */
public class DeletionGridView extends RecyclerView {

    /**
     * Held weakly, so the owner keeps its own reference.
     */
    public interface DeletionGridViewCallback {
        /**
         * Gets the indexes of the checked covers in ascending order; the list may be empty.
         */
        void onDeleteButtonClicked(List<Integer> indexList);
        void onCoverClickedAtIndex(Integer index);
    }

    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;
    private ToolbarWidget toolbarWidget;
    private boolean isDeletionModeActivated;
    /**
     * Weak so the grid doesn't keep its owner alive.
     */
    private WeakReference<DeletionGridViewCallback> deletionGridViewCallbackWeakReference;

    public DeletionGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The adapter keeps this list instance, so it is only ever changed in place.
        issueCoverViewAdaptersList = new ArrayList<>();
        issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);
        setLayoutManager(new GridLayoutManager(context, getResources().getInteger(R.integer.number_of_columns_for_issues)));

        EqualSpacingItemDecoration equalSpacingItemDecoration = new EqualSpacingItemDecoration(Utils.computeSpacingForIssueGridView(context), EqualSpacingItemDecoration.GRID);
        equalSpacingItemDecoration.setVerticalSpaceShrunk(true);
        addItemDecoration(equalSpacingItemDecoration);

        setAdapter(issuesVerticalRecyclerAdapter);
        addOnItemTouchListener(new RecyclerItemClickListener(context, onRecycledItemClickListener));

        // Starts as an empty reference, so get() can be called before a callback is set.
        deletionGridViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * The toolbar holds its delegate weakly; this view keeps the delegate alive.
     */
    public void setToolbarWidget(ToolbarWidget toolbarWidget) {
        this.toolbarWidget = toolbarWidget;
        // Must be called before fillViewWithData, setSelectedIndexList, resetView or any tap in
        // deletion mode, since they all use the toolbar without a check.
        toolbarWidget.setToolbarWidgetDelegate(toolbarWidgetDelegate);
    }

    public void seDeletionGridViewCallback(DeletionGridViewCallback deletionGridViewCallback) {
        // Held weakly, so the owner has to keep its own reference or deletions and cover taps are
        // dropped.
        deletionGridViewCallbackWeakReference = new WeakReference<>(deletionGridViewCallback);
    }

    /**
     * Shows a new list of covers. Deletion mode is left as it is: the caller either restores the
     * selection with setSelectedIndexList or leaves the mode with resetView.
     */
    public void fillViewWithData(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        // Passing this view's own list here would clear it before the copy and leave the grid
        // empty.
        this.issueCoverViewAdaptersList.clear();
        this.issueCoverViewAdaptersList.addAll(issueCoverViewAdaptersList);
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();

        // The delete item is offered only when there is something to delete.
        toolbarWidget.setDeleteButtonVisible(!issueCoverViewAdaptersList.isEmpty());
        // In deletion mode the toolbar keeps its deletion menu.
        if (!isDeletionModeActivated) {
            toolbarWidget.showDeletionMenuButton();
        }
    }

    /**
     * Returns null for a cover that is not on screen, since it has no view then.
     */
    public IssueCoverView getCoverViewAtIndex(int index) {
        IssueCoverView.IssueViewHolder issueViewHolder = (IssueCoverView.IssueViewHolder) findViewHolderForAdapterPosition(index);
        return issueViewHolder == null ? null : issueViewHolder.getIssueCoverView();
    }

    public boolean isDeletionModeActivated() {
        return isDeletionModeActivated;
    }

    /**
     * Ascending indexes of the checked covers, in the form setSelectedIndexList takes back.
     */
    public int[] getSelectedIndexArray() {
        List<Integer> selectedIndexList = getSelectedIndexList();
        int[] selectedIndexArray = new int[selectedIndexList.size()];
        for (int i = 0; i < selectedIndexArray.length; i++) {
            selectedIndexArray[i] = selectedIndexList.get(i);
        }
        return selectedIndexArray;
    }

    /**
     * Enters deletion mode with the covers at the given indexes selected, as after a recreation
     * or a rebuild of the list. Indexes past the end of a list that has shrunk are skipped.
     */
    public void setSelectedIndexList(int[] selectedIndexArray) {
        // Entering the mode clears every check, so it has to come before the loop or the restored
        // checks would be lost.
        setDeletionModeActivated(true);
        for (int index : selectedIndexArray) {
            if (index < issueCoverViewAdaptersList.size()) {
                issueCoverViewAdaptersList.get(index).coverLayerViewAdapter.isChecked = true;
            }
        }
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
        // The toolbar's count is the number actually restored, after indexes past the end are
        // skipped.
        toolbarWidget.showDeletionMenu(getSelectedIndexList().size());
    }

    /**
     * Leaves deletion mode: checks are cleared and hidden, and the toolbar shows its title and
     * delete item again.
     */
    public void resetView() {
        // Clears and hides every check before the toolbar goes back to its title.
        setDeletionModeActivated(false);
        toolbarWidget.hideDeletionMenu();
        toolbarWidget.showDeletionMenuButton();
    }

    /**
     * Entering and leaving both clear every check, so a new mode never starts with leftover
     * selections.
     */
    private void setDeletionModeActivated(boolean deletionModeActivated) {
        isDeletionModeActivated = deletionModeActivated;
        for (IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter : issueCoverViewAdaptersList) {
            issueCoverViewAdapter.coverLayerViewAdapter.checkVisible = deletionModeActivated;
            issueCoverViewAdapter.coverLayerViewAdapter.isChecked = false;
        }
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    private void setAllChecked(boolean checked) {
        for (IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter : issueCoverViewAdaptersList) {
            issueCoverViewAdapter.coverLayerViewAdapter.isChecked = checked;
        }
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
        // The toolbar title counts the checked covers.
        toolbarWidget.setDeleteMenuTitle(getSelectedIndexList().size());
    }

    /**
     * Recomputed from the adapters on every call, in ascending order with each index once.
     */
    private List<Integer> getSelectedIndexList() {
        List<Integer> selectedIndexList = new ArrayList<>();
        for (int index = 0; index < issueCoverViewAdaptersList.size(); index++) {
            if (issueCoverViewAdaptersList.get(index).coverLayerViewAdapter.isChecked) {
                selectedIndexList.add(index);
            }
        }
        return selectedIndexList;
    }

    private ToolbarWidget.ToolbarWidgetDelegate toolbarWidgetDelegate = new ToolbarWidget.ToolbarWidgetDelegate() {
        @Override
        public void onDeleteMenuVisible(boolean state) {
            // The toolbar opening or closing its deletion menu switches the mode, clearing the
            // checks either way.
            setDeletionModeActivated(state);
        }

        @Override
        public void onDeleteAllButtonClicked() {
            // The mode isn't left here; only resetView or the toolbar leaves it.
            if (deletionGridViewCallbackWeakReference.get() != null) {
                deletionGridViewCallbackWeakReference.get().onDeleteButtonClicked(getSelectedIndexList());
            }
        }

        @Override
        public void onSelectAllButtonClicked() {
            setAllChecked(true);
        }

        @Override
        public void onDeselectAllButtonClicked() {
            setAllChecked(false);
        }
    };

    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // In deletion mode every tapped item has to be an IssueCoverView, since it is cast
            // below.
            if (isDeletionModeActivated) {
                // A tap toggles the cover's check; the layer writes the state back into its
                // adapter, which getSelectedIndexList reads.
                CoverLayerView coverLayerView = ((IssueCoverView) view).getCoverLayerView();
                coverLayerView.setChecked(!coverLayerView.isChecked());
                // The title shows the new count of checked covers.
                toolbarWidget.setDeleteMenuTitle(getSelectedIndexList().size());
            } else if (deletionGridViewCallbackWeakReference.get() != null) {
                // Outside deletion mode a tap opens the cover through the callback, if one is
                // still held.
                deletionGridViewCallbackWeakReference.get().onCoverClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };
}
