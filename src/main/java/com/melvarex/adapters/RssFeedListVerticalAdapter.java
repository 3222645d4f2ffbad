/*
 * Shows RSS feed articles in a vertical RecyclerView. Each RssFeedArticleView is bound by position
 * to its list entry and sized from the parent width.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.views.rss.RssFeedArticleView;
import com.pelrilin.kabibi.R;

import java.util.List;

public class RssFeedListVerticalAdapter extends RecyclerView.Adapter<RssFeedArticleView.RssFeedArticleViewHolder> {

    private List<RssFeedArticleView.RssFeedArticleViewAdapter> rssFeedArticleViewAdapters;

    public RssFeedListVerticalAdapter(List<RssFeedArticleView.RssFeedArticleViewAdapter> rssFeedArticleViewAdapters) {
        this.rssFeedArticleViewAdapters = rssFeedArticleViewAdapters;
    }

    @NonNull
    @Override
    public RssFeedArticleView.RssFeedArticleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        RssFeedArticleView rssFeedArticleView = (RssFeedArticleView) layoutInflater.inflate(R.layout.rss_feed_article_layout, parent, false);

        // Takes one column's share of the parent width, using integer division by the
        // standard_number_of_columns resource. A 1080 px parent with 2 columns gives 540 px, and
        // the minimum height below is 540 times GenericConst.GOLDEN_RATIO, truncated to int.
        int articleViewWidth = parent.getMeasuredWidth() / parent.getContext().getResources().getInteger(R.integer.standard_number_of_columns);

        rssFeedArticleView.setMinimumWidth(articleViewWidth);
        rssFeedArticleView.setMinimumHeight((int) (articleViewWidth * GenericConst.GOLDEN_RATIO));

        return new RssFeedArticleView.RssFeedArticleViewHolder(rssFeedArticleView);
    }

    @Override
    public void onBindViewHolder(@NonNull RssFeedArticleView.RssFeedArticleViewHolder holder, int position) {
        // Only the data changes on bind. Sizing is fixed when the holder is created, so recycled
        // views keep the size computed from the parent measurement at that time.
        holder.rssFeedArticleView.fillViewWithData(rssFeedArticleViewAdapters.get(position));
    }

    @Override
    public int getItemCount() {
        return rssFeedArticleViewAdapters.size();
    }

}
