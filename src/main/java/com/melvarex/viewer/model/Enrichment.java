package com.melvarex.viewer.model;

/**
 * One enrichment of a page, as read from the enrichment JSON: what kind it is, where it sits
 * on the page, how it appears and disappears, and its kind's own properties.
 */
public class Enrichment {

    public enum EnrichmentType {
        BUTTON,
        SLIDESHOW,
        VIDEO,
        WEB
    }

    /**
     * INLINE enrichments get a view on the page; FULLSCREEN_ONLY ones are only opened by a button.
     */
    public enum DisplayType {
        INLINE,
        FULLSCREEN_ONLY
    }

    /**
     * Looping effect run on a button's image of its page zone; NONE runs nothing.
     */
    public enum AnimationEffect {
        NONE,
        BUMP,
        ROTATE,
        ALPHA
    }

    public String id;
    public String name;
    public EnrichmentType enrichmentType;
    public DisplayType displayType;
    public AnimationEffect animationEffect;
    public PlacementZone placementZone;
    public EnrichmentLifeCycle lifeCycle;
    /**
     * A ButtonProperties, SlideshowProperties, VideoProperties or WebProperties, after the type.
     */
    public Object specificProperties;
}
