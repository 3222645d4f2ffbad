package com.melvarex.viewer.model;

/**
 * The rectangle an enrichment covers, in fractions of its page's width and height from the page's
 * top left corner, and the colour shown behind it (transparent when none is given).
 */
public class PlacementZone {
    /**
     * Example: 0.25 on a 1000-pixel-wide layer puts the left edge at 250.
     */
    public float originXFactor;
    public float originYFactor;
    public float widthFactor;
    public float heightFactor;
    public int color;
}
