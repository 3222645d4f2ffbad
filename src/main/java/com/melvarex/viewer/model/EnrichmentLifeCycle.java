package com.melvarex.viewer.model;

/**
 * How an enrichment's view comes and goes: permanent views show as soon as their page is placed,
 * the others only when a button activates them; the animations run on showing and hiding.
 */
public class EnrichmentLifeCycle {

    /**
     * Duration in milliseconds of every entry and exit animation.
     */
    public static final int ANIMATION_DURATION = 500;

    public enum EntryAnimationType {
        FROM_LEFT,
        FROM_TOP,
        FROM_RIGHT,
        FROM_BOTTOM,
        FADE_IN
    }

    public enum ExitAnimationType {
        TO_LEFT,
        TO_TOP,
        TO_RIGHT,
        TO_BOTTOM,
        FADE_OUT
    }

    /**
     * True unless the JSON says otherwise; only non-permanent views wait for a button.
     */
    public boolean permanent;
    /**
     * Absent animation types parse as FADE_IN and FADE_OUT.
     */
    public EntryAnimationType entryAnimationType;
    public ExitAnimationType exitAnimationType;
}
