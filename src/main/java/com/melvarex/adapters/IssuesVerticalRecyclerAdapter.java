/*
 * Backs a vertical list of issue covers with an optional header row showing headerText and an
 * optional trailing loading row. Two flags shape the positions. With the header visible, position
 * 0 is the header and every cover sits one past its list index; with the progress view shown, one
 * loader slot follows the last cover. onCreateViewHolder inflates a layout per kind and sizes
 * covers from the column count, and onBindViewHolder fills only header and cover rows.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.views.cover.IssueCoverView;
import com.pelrilin.kabibi.R;

import java.util.List;

public class IssuesVerticalRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_COVER = 1;
    public static final int VIEW_TYPE_LOADER = 2;

    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

    private boolean isHeaderTextVisible;

    private boolean isProgressViewShown;

    private String headerText;

    public IssuesVerticalRecyclerAdapter(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    /**
     * None of these setters notifies the RecyclerView, so changes reach the screen only once the
     * caller notifies the adapter.
     */
    public void setHeaderTextVisible(boolean headerTextVisible) {
        isHeaderTextVisible = headerTextVisible;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setProgressViewShown(boolean progressViewShown) {
        isProgressViewShown = progressViewShown;
    }

    public boolean isProgressViewShown() {
        return isProgressViewShown;
    }

    /**
     * Example with three covers, header visible and progress shown: the count is 5, giving the
     * header at 0, covers at 1 to 3 and the loader at 4. With the header hidden, the loader sits
     * at index 3. That loader index is returned even when the progress view is off, but
     * getItemCount then never reaches it.
     */
    @Override
    public int getItemViewType(int position) {
        if (isHeaderTextVisible) {
            if (position == 0) {
                return VIEW_TYPE_HEADER;
            }
            else  if (position == issueCoverViewAdaptersList.size() + 1) {
                return VIEW_TYPE_LOADER;
            }
            else {
                return VIEW_TYPE_COVER;
            }
        }
        else {
            if (position == issueCoverViewAdaptersList.size()) {
                return VIEW_TYPE_LOADER;
            }
            else {
                return VIEW_TYPE_COVER;
            }
        }
    }

    @NonNull
    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        IssueCoverView.IssueViewHolder issueViewHolder;

        if (viewType == VIEW_TYPE_HEADER) {
            View headerView = layoutInflater.inflate(R.layout.search_count_layout, parent, false);
            issueViewHolder = new IssueCoverView.IssueViewHolder(headerView);
        }
        else if (viewType == VIEW_TYPE_LOADER) {
            View loaderView = layoutInflater.inflate(R.layout.item_loading, parent, false);
            issueViewHolder = new IssueCoverView.IssueViewHolder(loaderView);
        }
        else {
            IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, parent, false);

            // Both operands are ints, so the division truncates before the result becomes a
            // double. A 1080 px wide list with 3 columns gives 360, and 360 * 76.4 / 100 = 275.04
            // gives a 275 px minimum width. The minimum height is that width times
            // GenericConst.GOLDEN_RATIO, truncated.
            double parentWidthPercentage = parent.getMeasuredWidth() / parent.getContext().getResources().getInteger(R.integer.number_of_columns_for_issues);

            int issueCoverWidthInPixels = (int) ((parentWidthPercentage * 76.4) / 100.0);

            issueCoverView.setMinimumWidth(issueCoverWidthInPixels);
            issueCoverView.setMinimumHeight((int) (issueCoverWidthInPixels * GenericConst.GOLDEN_RATIO));

            issueCoverView.setContentCentered(true);

            issueViewHolder = new IssueCoverView.IssueViewHolder(issueCoverView);
        }

        return issueViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull IssueCoverView.IssueViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_HEADER) {
            TextView countTextView = holder.getItemView().findViewById(R.id.count_text_view);
            countTextView.setText(headerText);
        }
        else if (holder.getItemViewType() == VIEW_TYPE_COVER) {
            // Undoes the header's one-slot shift so that the list index, and the tag set from it,
            // start at 0.
            if (isHeaderTextVisible) {
                position = position - 1;
            }
            holder.getIssueCoverView().fillViewWithData(issueCoverViewAdaptersList.get(position));
            holder.getIssueCoverView().setCoverLayerViewTag(String.valueOf(position));
        }
    }

    @Override
    public int getItemCount() {
        return issueCoverViewAdaptersList.size() + (isHeaderTextVisible ? 1 : 0) + (isProgressViewShown ? 1 : 0);
    }
}
