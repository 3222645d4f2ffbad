package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.core.PDFViewerPageView;

/**
 * One page of the reader's pager: the rendered page with two enrichment layouts over it. The left
 * layout covers a single page, or the left page of a two-page spread; the right layout, shown only
 * for spreads, covers the right page.
 */
public class ReaderPageLayout extends ViewGroup {

    private final PDFViewerPageView pageView;
    private final EnrichmentLayout leftEnrichmentLayout;
    private final EnrichmentLayout rightEnrichmentLayout;
    /**
     * Height over width of the page under each enrichment layout of a spread; 0 while unknown.
     */
    private float leftEnrichmentLayoutSideRatio;
    private float rightEnrichmentLayoutSideRatio;
    /**
     * Stored for getPageScale; changing it lays the page out again.
     */
    private float pageScale = 1f;

    public ReaderPageLayout(Context context, PDFCore core, Point parentSize, Bitmap sharedHqBm) {
        super(context);
        pageView = new PDFViewerPageView(context, core, parentSize, sharedHqBm);
        leftEnrichmentLayout = new EnrichmentLayout(context);
        rightEnrichmentLayout = new EnrichmentLayout(context);
        // Hidden until a spread is shown, so a single page uses the left layout alone.
        rightEnrichmentLayout.setVisibility(GONE);
        // Added first, so it draws under both enrichment layouts.
        addView(pageView);
        addView(leftEnrichmentLayout);
        addView(rightEnrichmentLayout);
    }

    public PDFViewerPageView getPageView() {
        return pageView;
    }

    public EnrichmentLayout getLeftEnrichmentLayout() {
        return leftEnrichmentLayout;
    }

    public EnrichmentLayout getRightEnrichmentLayout() {
        return rightEnrichmentLayout;
    }

    public void showRightEnrichmentLayout() {
        rightEnrichmentLayout.setVisibility(VISIBLE);
        // Visibility decides the split in onMeasure, so a new measure is needed.
        requestLayout();
    }

    public void hideRightEnrichmentLayout() {
        rightEnrichmentLayout.setVisibility(GONE);
        requestLayout();
    }

    /**
     * 0 means unknown, which gives that side the full height.
     */
    public void setLeftEnrichmentLayoutSideRatio(float ratio) {
        leftEnrichmentLayoutSideRatio = ratio;
        requestLayout();
    }

    public void setRightEnrichmentLayoutSideRatio(float ratio) {
        rightEnrichmentLayoutSideRatio = ratio;
        requestLayout();
    }

    /**
     * The zoom the reader shows this page at, 1 at the fitted size.
     */
    public float getPageScale() {
        return pageScale;
    }

    public void setPageScale(float pageScale) {
        this.pageScale = pageScale;
        requestLayout();
    }

    /**
     * The Float is unboxed, so a null scale throws NullPointerException.
     */
    public void setScale(Float scale) {
        setPageScale(scale);
    }

    /**
     * Called when this page becomes the displayed one: lays the enrichment layouts out again over
     * the page, so the enrichment placed next lands on it.
     */
    public void becomeActive() {
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unconstrained, the page view gives the page's own size.
        pageView.measure(widthMeasureSpec, heightMeasureSpec);
        int width = pageView.getMeasuredWidth();
        int height = pageView.getMeasuredHeight();
        // This view takes the page view's size; the layouts are fitted inside it.
        setMeasuredDimension(width, height);
        if (rightEnrichmentLayout.getVisibility() == GONE) {
            measureExactly(leftEnrichmentLayout, width, height);
        } else {
            // Integer half; the right side takes the rest, so 1001 splits as 500 and 501.
            int leftWidth = width / 2;
            measureExactly(leftEnrichmentLayout, leftWidth, sideHeight(leftWidth, leftEnrichmentLayoutSideRatio, height));
            measureExactly(rightEnrichmentLayout, width - leftWidth, sideHeight(width - leftWidth, rightEnrichmentLayoutSideRatio, height));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        // The page view fills this view; both enrichment layouts start at its top.
        pageView.layout(0, 0, width, b - t);
        leftEnrichmentLayout.layout(0, 0, leftEnrichmentLayout.getMeasuredWidth(), leftEnrichmentLayout.getMeasuredHeight());
        if (rightEnrichmentLayout.getVisibility() != GONE) {
            // Right-aligned, so for an odd width the right side keeps the extra pixel.
            rightEnrichmentLayout.layout(width - rightEnrichmentLayout.getMeasuredWidth(), 0, width, rightEnrichmentLayout.getMeasuredHeight());
        }
    }

    /**
     * Each page of a spread is drawn from the top at half the width, so it is as tall as its ratio
     * makes it.
     */
    private int sideHeight(int sideWidth, float ratio, int height) {
        // Example: width 500 and ratio 1.4 give 700, capped at the height; the cast truncates, and
        // a ratio of 0 or less uses the full height.
        return ratio > 0 ? Math.min(height, (int) (sideWidth * ratio)) : height;
    }

    private void measureExactly(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
