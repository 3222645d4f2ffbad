package com.melvarex.events;

/**
 * Generic bus event notifying subscribers that the reception of RSS data is now finished
 */
public class RssFeedLoadedEvent {

    /**
     * False when loading finished without changed data.
     */
    private boolean areDataUpdated;
    /**
     * Identifies which feed finished loading, so subscribers can filter on it.
     */
    private String tag;

    public RssFeedLoadedEvent(String tag, boolean areDataUpdated) {
        this.tag = tag;
        this.areDataUpdated = areDataUpdated;
    }

    public boolean areDataUpdated() {
        return this.areDataUpdated;
    }

    public String getTag() {
        return tag;
    }
}
