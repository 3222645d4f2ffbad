/*
 * Displays one feed article as a card: a title, either a remote image or an HTML-rendered
 * description, an optional small lock icon and a time label, all measured and placed by hand
 * instead of by a layout container. onFinishInflate looks up the child views, so the card must be
 * inflated from a layout that contains those ids before fillViewWithData is called.
 * fillViewWithData sets texts and visibilities from a RssFeedArticleViewAdapter, and those
 * visibilities then choose which branch onMeasure and onLayout take. The nested holder type lets a
 * RecyclerView adapter reuse these cards.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

/**
 *         Class description : Article view in Feed list, used wherever we have to display an article title and image.
 */
public class RssFeedArticleView extends CardView {

    /**********************
     * Private attributes *
     **********************/
    private TextView titleTextView;
    private ImageView contentImageView;
    private ImageView lockerImageView;
    private TextView descriptionTextView;
    private TextView timeTextView;

    /*****************
     * Lifecycle API *
     *****************/

    /**
     * {@inheritDoc}
     */
    public RssFeedArticleView(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    public RssFeedArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    public RssFeedArticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /********************
     * Inherited API *
     ********************/

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are resolved once here, and every later method reads these fields, so calling
        // fillViewWithData or measuring before inflation finishes would dereference null views.
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        contentImageView = (ImageView) findViewById(R.id.content_image_view);
        lockerImageView = (ImageView) findViewById(R.id.locker_image_view);
        descriptionTextView = (TextView) findViewById(R.id.description_text_view);
        timeTextView = (TextView) findViewById(R.id.time_text_view);
    }

    /*****************
     * Internal API *
     ***************/

    /**
     * This method must be called each time we want to fill an RSS Feed view with data
     *
     * @param rssFeedArticleViewAdapter the data to fill the RSS Feed view
     */
    public void fillViewWithData(RssFeedArticleViewAdapter rssFeedArticleViewAdapter) {

        titleTextView.setText(rssFeedArticleViewAdapter.title);
        // An empty image URL switches the card into text mode: the description replaces the image,
        // and onMeasure and onLayout follow that choice.
        if (Utils.isEmptyString(rssFeedArticleViewAdapter.imageUrl)) {
            descriptionTextView.setVisibility(VISIBLE);
            contentImageView.setVisibility(GONE);
        } else {
            descriptionTextView.setVisibility(GONE);
            contentImageView.setVisibility(VISIBLE);
            // Glide loads through the application context and shows a half-resolution thumbnail
            // first; the override size is read from the card's current measured width and minimum
            // height.
            Glide.with(getContext().getApplicationContext())
                    .load(rssFeedArticleViewAdapter.imageUrl)
                    .listener(new ImageRequestListener(getContext()))
                    .apply(new RequestOptions().override(getMeasuredWidth(), getMinimumHeight()))
                    .thumbnail(0.5f)
                    .into(contentImageView);
        }

        // The lock icon is shown or hidden on every fill, so a recycled card never keeps the
        // previous article's state.
        if (rssFeedArticleViewAdapter.isLockerVisible) {
            lockerImageView.setVisibility(VISIBLE);
        } else {
            lockerImageView.setVisibility(GONE);
        }

        // On API 24 and above the compact HTML mode is passed explicitly; older platforms only
        // offer the one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descriptionTextView.setText(Html.fromHtml(rssFeedArticleViewAdapter.description, Html.FROM_HTML_MODE_COMPACT));
        } else {
            descriptionTextView.setText(Html.fromHtml(rssFeedArticleViewAdapter.description));
        }
        timeTextView.setText(rssFeedArticleViewAdapter.time);
    }

    /**
     * Total height is computed from the children rather than taken from heightMeasureSpec, so the
     * card grows to fit its content.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = 0;

        if (contentImageView.getVisibility() == VISIBLE) {
            // If we have a content image view, we have to measure first the height of it, given the width attribute
            contentImageView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Image height falls back to half the width when too small or taller than two thirds of the width
            int possibleHeightChoice = (widthSize / 2) < (widthSize * 2 / 3) ? widthSize / 2 : widthSize * 2 / 3;
            // possibleHeightChoice always equals half the width, because half never exceeds two
            // thirds. For a width of 600 it is 300: a natural image height of 100 (under 150)
            // becomes 300, 500 (over 400) becomes 300, and 350 is kept. Only heights from 150 to
            // 400 survive.
            heightSize = contentImageView.getMeasuredHeight() < (possibleHeightChoice / 2) ? possibleHeightChoice : contentImageView.getMeasuredHeight();
            heightSize = (heightSize > (widthSize * 2 / 3)) ? possibleHeightChoice : heightSize;
            // A second exact measurement fixes the image to the width and the clamped height, so
            // the image measured in the first pass is resized.
            contentImageView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        } else {
            // The description gets at most 95% of the width, which matches the 2.5% side margin
            // used in onLayout.
            descriptionTextView.measure(MeasureSpec.makeMeasureSpec((widthSize * 95) / 100, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if (lockerImageView.getVisibility() == VISIBLE) {
            lockerImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));
        }

        int titleSize = widthSize;
        // The title gives up the lock's width only in text mode; when an image is present the lock
        // sits over the image, not beside the title.
        if (lockerImageView.getVisibility() == VISIBLE && contentImageView.getVisibility() != VISIBLE) {
            titleSize -= lockerImageView.getMeasuredWidth();
        }

        titleTextView.measure(MeasureSpec.makeMeasureSpec((titleSize * 95) / 100, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (timeTextView.getVisibility() == VISIBLE) {
            timeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        // For example, a 60px title, a 30px time and a 300px image with 10dp equal to 30px give 60
        // + 30 + 60 + 300 + 30 = 480px. The time's height is added even when it is hidden, in
        // which case the last measured value is used.
        heightSize = (titleTextView.getMeasuredHeight() + timeTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20)) +
                (contentImageView.getVisibility() == VISIBLE ? contentImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10) :
                        descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int viewWidth = right - left;
        int viewHeight = bottom - top;

        if (contentImageView.getVisibility() == VISIBLE) {
            // The image is pinned to the top-left corner at its clamped measured size.
            contentImageView.layout(0, 0, contentImageView.getMeasuredWidth(), contentImageView.getMeasuredHeight());
        }
        if (lockerImageView.getVisibility() == VISIBLE) {
            lockerImageView.layout(viewWidth - lockerImageView.getMeasuredWidth(), 0, viewWidth, lockerImageView.getMeasuredHeight());
        }
        // This left inset is 2.5% of the width, for example 15px for 600px, which centres the
        // 95%-wide title and description.
        int startingX = viewWidth * 5 / 100 / 2;
        int startingTitleY = (contentImageView.getVisibility() == VISIBLE ? contentImageView.getBottom() : 0) + Utils.convertDpToPx(getContext(), 10);
        titleTextView.layout(startingX, startingTitleY, startingX + titleTextView.getMeasuredWidth(), startingTitleY + titleTextView.getMeasuredHeight());

        if (timeTextView.getVisibility() == VISIBLE) {
            // The time is anchored to the bottom-right corner with a 10dp inset, so it stays there
            // whatever the title height.
            int startingTimeX = viewWidth - Utils.convertDpToPx(getContext(), 10);
            int startingTimeY = viewHeight - Utils.convertDpToPx(getContext(), 10);
            timeTextView.layout(startingTimeX - timeTextView.getMeasuredWidth(), startingTimeY - timeTextView.getMeasuredHeight(), startingTimeX, startingTimeY);
        }

        if (descriptionTextView.getVisibility() == VISIBLE) {
            // The description is centred horizontally and starts 10dp below the title's bottom
            // edge, which was set by the title layout just above.
            startingX = (viewWidth - descriptionTextView.getMeasuredWidth()) / 2;
            int startingDescriptionY = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
            descriptionTextView.layout(startingX, startingDescriptionY, startingX + descriptionTextView.getMeasuredWidth(), startingDescriptionY + descriptionTextView.getMeasuredHeight());
        }
    }

    /*****************
     * Internal class *
     ******************/

    /**
     * RSS Feed Article view adapter class.
     */
    public static class RssFeedArticleViewAdapter {

        /*******************
         * Public attributes *
         ********************/
        public String title;
        /**
         * All fields are public and written directly by the caller; fillViewWithData reads them as
         * they are.
         */
        public String description;
        public String time;
        public String imageUrl;
        public boolean isLockerVisible;

        @Override
        public boolean equals(Object o) {
            // Two adapters are equal when they have the same class and their titles match by
            // TextUtils.equals, where two null titles count as equal. The other fields are
            // ignored.
            if (getClass() != o.getClass()) return false;
            if (TextUtils.equals(((RssFeedArticleViewAdapter) o).title, title)) return true;
            return false;
        }
    }

    /**
     * RSS Feed Article view holder class.
     */
    public static class RssFeedArticleViewHolder extends RecyclerView.ViewHolder {
        /**********************
         * Internal attribute *
         **********************/
        public RssFeedArticleView rssFeedArticleView;

        /**************
         * Public API *
         **************/

        /**
         * {@inheritDoc}
         */
        public RssFeedArticleViewHolder(RssFeedArticleView itemView) {
            super(itemView);
            // A typed reference is kept so binding code can call fillViewWithData without casting
            // itemView.
            rssFeedArticleView = itemView;
        }
    }
}
