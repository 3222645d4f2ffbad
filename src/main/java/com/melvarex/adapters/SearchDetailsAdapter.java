/*
 * Shows search detail items in a RecyclerView, one SearchDetailsItemView per list entry, with a
 * single view type. Each item is sized from the parent's height.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.views.search.SearchDetailsItemView;
import com.pelrilin.kabibi.R;

import java.util.List;

public class SearchDetailsAdapter extends RecyclerView.Adapter<SearchDetailsItemView.SearchDetailItemViewHolder> {

    private List<SearchDetailsItemView.SearchDetailsItemViewAdapter> searchDetailsItemViewAdapterList;

    public SearchDetailsAdapter(List<SearchDetailsItemView.SearchDetailsItemViewAdapter> searchDetailsItemViewAdapterList) {
        this.searchDetailsItemViewAdapterList = searchDetailsItemViewAdapterList;
    }

    @NonNull
    @Override
    public SearchDetailsItemView.SearchDetailItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        SearchDetailsItemView searchDetailsItemView = (SearchDetailsItemView) layoutInflater.inflate(R.layout.search_details_item_layout, parent, false);
        // Minimum width is the parent's measured height divided by GenericConst.GOLDEN_RATIO and
        // truncated; minimum height is the full parent height. Items are therefore taller than
        // wide whenever the ratio is above 1, and a 600 px tall parent gives (int) (600 /
        // GOLDEN_RATIO) wide.
        searchDetailsItemView.setMinimumWidth((int) (parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
        searchDetailsItemView.setMinimumHeight(parent.getMeasuredHeight());

        return new SearchDetailsItemView.SearchDetailItemViewHolder(searchDetailsItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchDetailsItemView.SearchDetailItemViewHolder holder, int position) {
        // The holder's itemView is the view inflated in onCreateViewHolder, so the cast to
        // SearchDetailsItemView holds.
        SearchDetailsItemView searchDetailsItemView = (SearchDetailsItemView) holder.itemView;
        searchDetailsItemView.fillViewWithData(searchDetailsItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return searchDetailsItemViewAdapterList.size();
    }

}
