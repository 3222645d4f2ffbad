/*
 * Custom ViewGroup for one search result cell: a thumbnail centred near the top and a title
 * centred below it. Its size comes from the view's minimum width and height, not from the parent's
 * specs, and the thumbnail takes whatever height the cell leaves after the top margin and the
 * title. fillViewWithData starts the Glide load and sets the text, and the nested holder wraps the
 * view for a RecyclerView.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.pelrilin.kabibi.R;

public class SearchDetailsItemView extends ViewGroup {

    private TextView titleTextView;
    private ImageView coverThumbImageView;

    public SearchDetailsItemView(Context context) {
        super(context);
    }

    public SearchDetailsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coverThumbImageView = (ImageView) findViewById(R.id.cover_image_view);
        titleTextView = (TextView) findViewById(R.id.title_text_view);
    }

    /**
     * Inject data inside SearchDetailsItemView
     *
     * @param searchDetailsItemViewAdapter adapter holding the data to inject
     */
    public void fillViewWithData(final SearchDetailsItemViewAdapter searchDetailsItemViewAdapter) {
        // The decode size requested from Glide is the minimum width by 1.3556701 times the current
        // measured width, e.g. 200 gives 271; load failures go to ImageRequestListener bound to
        // the thumbnail.
        Glide.with(getContext().getApplicationContext()).load(searchDetailsItemViewAdapter.coverUrl).listener(new ImageRequestListener(getContext()).withImageView(coverThumbImageView)).apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).override(getMinimumWidth(), (int) ((double) getMeasuredWidth() * 1.3556701))).into(coverThumbImageView);
        titleTextView.setText(searchDetailsItemViewAdapter.title);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are ignored and the minimum size set on the view is used, so a view with no
        // minimum measures as 0 by 0.
        int width = getMinimumWidth();
        int height = getMinimumHeight();
        // Cover is 85% of the cell width, e.g. 200 gives 170, and takes the cell height left
        // after the top margin and the title.
        int widthCoverImageView = width * 85 / 100;

        titleTextView.measure(MeasureSpec.makeMeasureSpec(widthCoverImageView, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // E.g. a 200 x 320 cell with a 40 px title gives 320 - 20 - 60 = 240; Math.max keeps the
        // spec non-negative when the title is tall.
        int heightCoverImageView = Math.max(0, height - width * 1 / 10 - titleTextView.getMeasuredHeight() * 3 / 2);
        coverThumbImageView.measure(MeasureSpec.makeMeasureSpec(widthCoverImageView, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightCoverImageView, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int left = (width - coverThumbImageView.getMeasuredWidth()) / 2;
        // The top margin is a tenth of the width, e.g. 20 px for 200; the cover height leaves
        // room for it and the title.
        int top = width * 1 / 10;
        int bottom = top + coverThumbImageView.getMeasuredHeight();
        int right = left + coverThumbImageView.getMeasuredWidth();
        coverThumbImageView.layout(left, top, right, bottom);

        left = (width - titleTextView.getMeasuredWidth()) / 2;
        // The title sits half its height below the thumbnail; in the example above it spans 280 to
        // 320, ending on the cell's bottom edge.
        top = coverThumbImageView.getBottom() + titleTextView.getMeasuredHeight() / 2;
        titleTextView.layout(left, top, left + titleTextView.getMeasuredWidth(), top + titleTextView.getMeasuredHeight());
    }

    /**
     * Plain data holder read by fillViewWithData.
     */
    public static class SearchDetailsItemViewAdapter {
        public String title;
        public String coverUrl;
    }

    public static class SearchDetailItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * This public field has the same name as the inherited one and hides it; both refer to the
         * view passed to the constructor.
         */
        public View itemView;

        public SearchDetailItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }
}
