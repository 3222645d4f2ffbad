/*
 * Lays out issue covers in a horizontal RecyclerView, optionally followed by one extra shortcut
 * tile. The cover list supplies positions 0 to size-1. When setShortcutViewShown(true) has been
 * called, getItemCount adds one slot at index size, which getItemViewType reports as TYPE_SHORTCUT
 * and onCreateViewHolder turns into a ShortcutCoverView. Only cover rows are bound to data.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.ShortcutCoverView;
import com.pelrilin.kabibi.R;

import java.util.List;

public class IssuesHorizontalRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {

    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

    private boolean isShortcutViewShown;

    private static final int TYPE_COVER = 1;
    private static final int TYPE_SHORTCUT = 2;

    public IssuesHorizontalRecyclerAdapter(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    /**
     * Nothing here notifies the RecyclerView, so after changing the flag the caller has to notify
     * the adapter for the extra slot to appear or disappear.
     */
    public void setShortcutViewShown(boolean shortcutViewShown) {
        isShortcutViewShown = shortcutViewShown;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == issueCoverViewAdaptersList.size()) {
            return TYPE_SHORTCUT;
        }

        return TYPE_COVER;
    }

    @NonNull
    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        IssueCoverView.IssueViewHolder issueViewHolder;

        // The flag is checked again here, so a TYPE_SHORTCUT request while the shortcut is off
        // still gets an ordinary cover view.
        if (isShortcutViewShown && viewType == TYPE_SHORTCUT) {
            ShortcutCoverView shortcutCoverView = (ShortcutCoverView) layoutInflater.inflate(R.layout.shortcut_cover_layout, parent, false);

            // Both kinds take the strip's measured height as minimum height. Their minimum width
            // is that height divided by GenericConst.GOLDEN_RATIO and truncated to int, so a 500
            // px strip gives tiles 500 tall and (int) (500 / GOLDEN_RATIO) wide.
            shortcutCoverView.setMinimumWidth((int) (parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
            shortcutCoverView.setMinimumHeight(parent.getMeasuredHeight());

            issueViewHolder = new ShortcutCoverView.ShortcutCoverViewHolder(shortcutCoverView);
        }
        else {
            IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, parent, false);

            issueCoverView.setMinimumWidth((int) (parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
            issueCoverView.setMinimumHeight(parent.getMeasuredHeight());

            issueViewHolder = new IssueCoverView.IssueViewHolder(issueCoverView);
        }

        return issueViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull IssueCoverView.IssueViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_COVER) {
            holder.getIssueCoverView().fillViewWithData(issueCoverViewAdaptersList.get(position));
            // The position is stored as a String tag on the cover layer. Because covers start at
            // position 0, it equals the entry's index in issueCoverViewAdaptersList.
            holder.getIssueCoverView().setCoverLayerViewTag(String.valueOf(position));
        }
    }

    @Override
    public int getItemCount() {
        return issueCoverViewAdaptersList.size() + (isShortcutViewShown ? 1 : 0);
    }

}
