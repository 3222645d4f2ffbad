/*
 * Shows the header of the issue details screen: a cover image centered at the top, a cover layer
 * over the same rectangle, a full-size overlay whose alpha callers set, and, only in landscape, an
 * animated background. loadCover saves the cover sources and waits for the next global layout. In
 * that callback the image is requested from Glide at the view's measured size, and the animated
 * background, when shown, gets the same URLs. The header's own height is the cover image's
 * measured height, capped by the minimum height.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.views.widget.AnimatedBackgroundView;
import com.pelrilin.kabibi.R;

public class IssueDetailsHeaderView extends ViewGroup {

    private ImageView      coverImageView;
    private CoverLayerView coverLayerView;
    private View           blackAlphaView;
    private AnimatedBackgroundView animatedBackgroundView;

    /**
     * Holds the cover source for loadCover: the main URL, a spare URL handed to the request
     * listener, a timestamp used as the Glide cache signature, and a URL loaded as the thumbnail
     * request.
     */
    public static class HeaderViewAdapter {
        public String coverUrl;
        public String coverSpareUrl;
        public  long   coverTimestamp;
        public  String placeHolderUrl;
    }


    public IssueDetailsHeaderView(Context context) {
        super(context);
    }

    public IssueDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * loadCover sets this field before it registers the listener, and the listener is the only
     * place that reads it.
     */
    private HeaderViewAdapter headerViewAdapter;

    /**
     * The listener runs once per loadCover call; it unregisters itself first, so later layout
     * passes do not start the load again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // Sizing the request by the measured size needs a finished layout, which is why the
            // load waits for this callback. The timestamp signature makes Glide treat a new
            // timestamp as a separate cache entry for the same URL.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.cover_placeholder)
                    .override(IssueDetailsHeaderView.this.getMeasuredWidth(), IssueDetailsHeaderView.this.getMeasuredHeight())
                    .signature(new TimestampGlideSignature(headerViewAdapter.coverTimestamp));

            Glide.with(getContext().getApplicationContext())
                    .load(headerViewAdapter.coverUrl)
                    .listener(new ImageRequestListener(getContext())
                            .withImageView(coverImageView)
                            .withImageSpareUrl(headerViewAdapter.coverSpareUrl)
                            .withImageTimestamp(headerViewAdapter.coverTimestamp))
                    .apply(options)
                    .thumbnail(Glide.with(getContext().getApplicationContext())
                            .load(headerViewAdapter.placeHolderUrl)
                            .apply(new RequestOptions().signature(new TimestampGlideSignature(headerViewAdapter.coverTimestamp)))
                    )
                    .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                    .into(coverImageView);


            // The animated background gets the same URLs and timestamp only when it exists, which
            // depends on the orientation at inflation.
            if (animatedBackgroundView.getVisibility() == VISIBLE) {
                animatedBackgroundView.animateImageWithUrl(headerViewAdapter.coverUrl, headerViewAdapter.coverSpareUrl, headerViewAdapter.coverTimestamp);
            }
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        animatedBackgroundView = findViewById(R.id.animated_background_view);
        coverImageView = findViewById(R.id.cover_image_view);
        coverLayerView = findViewById(R.id.cover_layer_view);
        coverLayerView.setCoverSize(CoverSize.LARGE);

        blackAlphaView = findViewById(R.id.black_alpha_view);

        // Whether the animated background is shown is decided once here, from the orientation at
        // inflation; onMeasure, onLayout and the load all test this visibility.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        animatedBackgroundView.setVisibility(landscape ? VISIBLE : GONE);
    }


    public void setBlackAlpha(float alpha) {
        blackAlphaView.setAlpha(alpha);
    }


    /**
     * Stores the adapter; the actual load happens in the global layout listener registered here.
     */
    protected void loadCover(HeaderViewAdapter headerViewAdapter) {
        this.headerViewAdapter = headerViewAdapter;
        // Removing before adding keeps a single registration when loadCover runs twice before the
        // next layout. requestLayout makes sure a layout pass comes that fires the listener.
        getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        requestLayout();
    }

    protected ImageView getCoverImageView() {
        return coverImageView;
    }

    protected CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    /**
     * The cover image sets the height: it is measured at its exact cover width with its height
     * capped at getMinimumHeight. The background, layer and overlay then take that height; for
     * example, with a minimum height of 600px, the header is never taller than 600px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);

        int minimumHeight = getMinimumHeight();

        int coverWidth = viewWidth;
        // in landscape the cover width is the view width divided by the golden ratio
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            coverWidth = (int) (viewWidth / GenericConst.GOLDEN_RATIO);
        }

        coverImageView.measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minimumHeight, MeasureSpec.AT_MOST));
        int viewHeight = coverImageView.getMeasuredHeight();

        if (animatedBackgroundView.getVisibility() == VISIBLE) {
            animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.AT_MOST));
        }

        if (coverLayerView.getVisibility() == VISIBLE) {
            // The layer is measured to exactly the cover image's size so that it can cover it.
            coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
        }

        blackAlphaView.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    /**
     * The cover is centered horizontally at the top, and the layer reuses the same rectangle so
     * the two line up. The background is pinned to the top-left at its measured size, and the
     * overlay spans the whole view.
     */
    @Override
    protected void onLayout(boolean b, int left, int top, int right, int bottom) {

        int width = right - left;
        if (this.animatedBackgroundView.getVisibility() == VISIBLE) {
            this.animatedBackgroundView.layout(0, 0, this.animatedBackgroundView.getMeasuredWidth(), this.animatedBackgroundView.getMeasuredHeight());
        }

        int leftCornerPosition = (width - coverImageView.getMeasuredWidth()) / 2;
        int topCornerPosition = 0;

        int rightCornerPosition = leftCornerPosition + coverImageView.getMeasuredWidth();
        int bottomCornerPosition = topCornerPosition + coverImageView.getMeasuredHeight();
        coverImageView.layout(leftCornerPosition, topCornerPosition, rightCornerPosition, bottomCornerPosition);

        if (coverLayerView.getVisibility() == VISIBLE) {
            coverLayerView.layout(leftCornerPosition, topCornerPosition, rightCornerPosition, bottomCornerPosition);
        }


        blackAlphaView.layout(0, 0, width, bottom - top);

    }

}
