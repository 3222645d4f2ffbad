package com.melvarex.viewer.model;

/**
 * Properties of a WEB enrichment: EMBED sources are web media players (such as a video embed URL),
 * WEB sources are web pages, LOCAL sources are HTML files of the enrichment folder.
 */
public class WebProperties {

    public enum SourceType {
        WEB,
        EMBED,
        LOCAL
    }

    /**
     * Only WEB loads this as a URL; other types load it as a file.
     */
    public String source;
    public SourceType sourceType;
}
