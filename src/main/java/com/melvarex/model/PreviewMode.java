package com.melvarex.model;

/** This enum describes all the possible preview choices. */
public enum PreviewMode
{		
	/** Preview is disabled in the application */
    NONE,

    /** Preview is enabled: limited by duration, common value for all contents */
    PREVIEW_BY_DURATION,

    /** Preview is enabled: limited by duration, specific value for each content */
    PREVIEW_BY_DURATION_FROM_CONTENT_ONLY,
    
    /** Preview is enabled: limited by pages, common values for all contents */
    PREVIEW_BY_PAGE,
    
    /** Preview is enabled: limited by pages, specific pages for each content */
    PREVIEW_BY_PAGE_FROM_CONTENT_ONLY;


    /** To return a PreviewMode instance from the ordinal number of the mode. */
    public static PreviewMode byOrdinal(int ordinal)
    {
        // Throws ArrayIndexOutOfBoundsException outside 0 to 4; reordering the constants changes
        // which ordinal maps to which mode.
        return PreviewMode.values()[ordinal];
    }
}
