package com.melvarex.model;

/**
 * Featured issue ("à la une") displayed as a large cover in the main layout
 */
public class ALaUneEntry extends OverviewEntry {
    /**
     * The id of the featured issue
     */
    public String contentId;
}
