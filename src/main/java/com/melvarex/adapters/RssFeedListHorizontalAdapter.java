/*
 * Shows RSS feed items in a RecyclerView, one RssFeedItemView per list entry, with a single view
 * type.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.views.overview.RssFeedItemView;
import com.pelrilin.kabibi.R;

import java.util.List;

public class RssFeedListHorizontalAdapter extends RecyclerView.Adapter<RssFeedItemView.RssFeedItemViewHolder> {

    private List<RssFeedItemView.RssFeedItemViewAdapter> rssFeedItemsViewAdapters;

    public RssFeedListHorizontalAdapter(List<RssFeedItemView.RssFeedItemViewAdapter> rssFeedItemsViewAdapters) {
        this.rssFeedItemsViewAdapters = rssFeedItemsViewAdapters;
    }

    @NonNull
    @Override
    public RssFeedItemView.RssFeedItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        RssFeedItemView rssFeedItemView = (RssFeedItemView) layoutInflater.inflate(R.layout.rss_feed_item_layout, parent, false);

        // Each item is at least as tall as the parent's measured height at the moment the holder
        // is created, so items fill the list's height.
        rssFeedItemView.setMinimumHeight(parent.getMeasuredHeight());

        return new RssFeedItemView.RssFeedItemViewHolder(rssFeedItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RssFeedItemView.RssFeedItemViewHolder holder, int position) {
        // rssFeedItemViewHolder is the holder's field for the item view, and the entry at the
        // bound position fills it.
        holder.rssFeedItemViewHolder.fillViewWithData(rssFeedItemsViewAdapters.get(position));
    }

    @Override
    public int getItemCount() {
        return rssFeedItemsViewAdapters.size();
    }

}
