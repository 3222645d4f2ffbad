package com.melvarex.viewer.model;

/**
 * Properties of a VIDEO enrichment: a video file of the enrichment folder, or a URL to stream, and
 * whether it plays in a loop.
 */
public class VideoProperties {
    /**
     * A valid URL streams as given; anything else is appended to the enrichment folder path.
     */
    public String source;
    public boolean loop;
}
