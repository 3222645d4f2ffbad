/*
 * Turns a slideshow enrichment's children into slide strings and shows them in a SlideshowPager
 * that fills the view. Each child's file path, scale type and legend become one
 * "path#scaleType#legend" entry, in the children's order, and the pager's current slide is read
 * back when the view is double tapped.
 */
package com.melvarex.viewer.view;

import android.content.Context;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.utils.ReaderUtils;

import java.util.ArrayList;

/**
 * A SLIDESHOW enrichment on its page: its slides, from the enrichment folder, in a SlideshowPager.
 * A double tap reports the slide number shown, for the fullscreen slideshow to open on it.
 */
public class SlideshowView extends BaseEnrichmentView {

    /**
     * Receives the enrichment id and the 1-based slide number showing at the double tap.
     */
    public interface OnSlideshowViewEventListener {
        void onDoubleTapOccurredAtIndex(String enrichmentId, int position);
    }

    private OnSlideshowViewEventListener onSlideshowViewEventListener;
    private SlideshowPager slideshowPager;

    public SlideshowView(Context context, Enrichment enrichment, String enrichmentPath, OnSlideshowViewEventListener onSlideshowViewEventListener) {
        super(context, enrichment);
        this.onSlideshowViewEventListener = onSlideshowViewEventListener;
        SlideshowProperties slideshowProperties = (SlideshowProperties) enrichment.specificProperties;
        ArrayList<String> slidesDataList = new ArrayList<>();
        for (SlideshowProperties.SlideshowChild slideshowChild : slideshowProperties.slideshowChildrenList) {
            // The resource is appended straight to enrichmentPath with no separator added; a null
            // or empty legend becomes "", which the pager reads as no caption.
            slidesDataList.add(enrichmentPath + slideshowChild.resource + "#" + slideshowChild.scaleType + "#" + (ReaderUtils.isEmptyString(slideshowChild.legend) ? "" : slideshowChild.legend));
        }
        slideshowPager = new SlideshowPager(context, slidesDataList, slideshowProperties.loop, slideshowProperties.slideMarksShown, slideshowProperties.durationBeforeAutomaticSlide);
        addView(slideshowPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDoubleTapOccurred() {
        // getCurrentSlideNumber already removes the looping offset, so the number fits any pager
        // built from the same list.
        onSlideshowViewEventListener.onDoubleTapOccurredAtIndex(enrichment.id, slideshowPager.getCurrentSlideNumber());
    }
}
