package com.melvarex.model;

/**
 * An RSS feed whose latest articles are displayed in the main layout
 */
public class RssFeedEntry extends OverviewEntry {
    /**
     * The URL of the feed XML file, also used as the entry identifier
     */
    public String feedURL;
}
