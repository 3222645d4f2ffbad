package com.melvarex.model;

/**
 * A Smart AdServer banner placement displayed in the main layout
 */
public class SASBannerEntry extends OverviewEntry {
    public int formatId;
    public String pageId;
}
