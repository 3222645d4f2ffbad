/*
 * Draws one feed card with an image on top, a lock badge on its top-right corner, a title below it
 * and a time label in the bottom-right corner. Its size comes only from its minimum height: that
 * is the height, and computeViewWidth derives the width from it, whatever the parent offers.
 * fillViewWithData sets texts and visibilities and starts the image load at that same size;
 * onMeasure sizes the children and onLayout places them relative to the image. Children are found
 * in onFinishInflate, so the view must be inflated from a layout.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

public class RssFeedItemView extends ViewGroup {
    private TextView titleTextView;
    private ImageView contentImageView;
    private ImageView lockerImageView;
    private TextView timeTextView;

    public RssFeedItemView(Context context) {
        super(context);
    }

    public RssFeedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssFeedItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.title_text_view);
        contentImageView = findViewById(R.id.content_image_view);
        lockerImageView = findViewById(R.id.locker_image_view);
        timeTextView = findViewById(R.id.time_text_view);
    }

    /**
     * Both visibility states are set explicitly on each call, so a reused view does not keep the
     * previous item's image or lock visibility.
     */
    public void fillViewWithData(RssFeedItemViewAdapter rssFeedItemViewAdapter) {
        // Fill title text view
        titleTextView.setText(rssFeedItemViewAdapter.title);
        if (Utils.isEmptyString(rssFeedItemViewAdapter.imageUrl)) {
            contentImageView.setVisibility(GONE);
        } else {
            // Fill content image view
            contentImageView.setVisibility(VISIBLE);
            // The load is requested at the card's width and minimum height, and thumbnail(0.5f)
            // shows a half-size version while the full image loads.
            Glide.with(getContext().getApplicationContext()).load(rssFeedItemViewAdapter.imageUrl).listener(new ImageRequestListener(getContext())).apply(new RequestOptions().override(computeViewWidth(getMinimumHeight()), getMinimumHeight())).thumbnail(0.5f).into(contentImageView);
        }
        // Fill locker image view
        if (rssFeedItemViewAdapter.isLockerVisible) {
            lockerImageView.setVisibility(VISIBLE);
        } else {
            lockerImageView.setVisibility(GONE);
        }
        // Fill time text view
        timeTextView.setText(rssFeedItemViewAdapter.time);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = getMinimumHeight();
        int w = computeViewWidth(h);
        // The locker is measured further below, so this reads its width from the previous measure
        // pass, 0 on the first; the title then gets 95% of what is left.
        if (lockerImageView.getVisibility() == VISIBLE) {
            w -= lockerImageView.getMeasuredWidth();
        }
        titleTextView.measure(MeasureSpec.makeMeasureSpec(95 * w / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The image takes h/1.3 but never more than the space left after the title plus 20 dp;
        // it is held at 0 when the title is tall.
        double imageHeight = h / 1.3;
        // e.g. h = 520 gives 400; a 150 px title plus 20 dp = 60 px caps it at 310, so the image
        // is 310 px tall.
        if (imageHeight > h - (titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20))) {
            imageHeight = h - (titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20));
        }
        // The image width comes from the full card width, not the locker-reduced w.
        contentImageView.measure(MeasureSpec.makeMeasureSpec(95 * computeViewWidth(h) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, (int) imageHeight), MeasureSpec.EXACTLY));

        if (lockerImageView.getVisibility() == VISIBLE) {
            lockerImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 27), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 27), MeasureSpec.EXACTLY));
        }
        if (timeTextView.getVisibility() == VISIBLE) {
            timeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(computeViewWidth(h), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    private int computeViewWidth(int h) {
        // Scales the minimum height by GOLDEN_RATIO, truncates it, then takes 95%; e.g. a scaled
        // height of 400 gives a width of 380.
        return 95 * ((int) (h * GenericConst.GOLDEN_RATIO)) / 100;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        int imageLeft = (w - contentImageView.getMeasuredWidth()) / 2;
        int imageTop = 0;
        int imageRight = imageLeft + contentImageView.getMeasuredWidth();
        int imageBottom = imageTop + contentImageView.getMeasuredHeight();
        contentImageView.layout(imageLeft, imageTop, imageRight, imageBottom);

        if (lockerImageView.getVisibility() == VISIBLE) {
            // The badge shares the image's right and top edges, so it sits inside the image's
            // top-right corner.
            int lockerViewRight = contentImageView.getRight();
            int lockerViewLeft = lockerViewRight - lockerImageView.getMeasuredWidth();
            int lockerViewTop = contentImageView.getTop();
            int lockerViewBottom = lockerViewTop + lockerImageView.getMeasuredHeight();
            lockerImageView.layout(lockerViewLeft, lockerViewTop, lockerViewRight, lockerViewBottom);
        }

        int titleTextViewLeft = contentImageView.getLeft();
        // The title starts 10 dp below the image and shares its left edge.
        int titleTextViewTop = contentImageView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
        int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

        if (timeTextView.getVisibility() == VISIBLE) {
            // Time is anchored to the card's bottom, 10 dp in from the right edge, whatever the
            // title's height.
            int timeTextViewRight = w - Utils.convertDpToPx(getContext(), 10);
            int timeTextViewLeft = timeTextViewRight - timeTextView.getMeasuredWidth();
            int timeTextViewTop = h - timeTextView.getMeasuredHeight();
            int timeTextViewBottom = h;
            timeTextView.layout(timeTextViewLeft, timeTextViewTop, timeTextViewRight, timeTextViewBottom);
        }
    }

    /**
     * Holds a typed reference so binding code can call fillViewWithData without casting.
     */
    public static class RssFeedItemViewHolder extends RecyclerView.ViewHolder {
        public RssFeedItemView rssFeedItemViewHolder;

        public RssFeedItemViewHolder(RssFeedItemView rssFeedItemView) {
            super(rssFeedItemView);
            this.rssFeedItemViewHolder = rssFeedItemView;
        }
    }

    public static class RssFeedItemViewAdapter {
        public String title;
        public String imageUrl;
        public boolean isLockerVisible;
        public String time;

        @Override
        public boolean equals(Object obj) {
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            RssFeedItemViewAdapter comparable = (RssFeedItemViewAdapter) obj;
            // Only the title decides equality, ignoring image, lock and time; two null titles
            // count as equal.
            return TextUtils.equals(comparable.title, title);
        }
    }
}
