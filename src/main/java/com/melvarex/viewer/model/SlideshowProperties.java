package com.melvarex.viewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of a SLIDESHOW enrichment: its slides, whether it loops and shows slide marks, and the
 * seconds before it slides on by itself (0 for never).
 */
public class SlideshowProperties {

    /**
     * One slide: an image file of the enrichment folder, the name of the ImageView.ScaleType it is
     * drawn with, and an optional legend.
     */
    public static class SlideshowChild {
        public String resource;
        /**
         * FIT_CENTER when the JSON omits it; kept as a name, not checked.
         */
        public String scaleType;
        /**
         * Null when absent.
         */
        public String legend;
    }

    public List<SlideshowChild> slideshowChildrenList = new ArrayList<>();
    public boolean loop;
    public boolean slideMarksShown;
    /**
     * Seconds; an absent value also parses as 0.
     */
    public int durationBeforeAutomaticSlide;
}
