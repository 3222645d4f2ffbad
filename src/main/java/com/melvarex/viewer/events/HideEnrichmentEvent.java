package com.melvarex.viewer.events;

/**
 * Bus event asking the displayed pages to hide the enrichment views that buttons have shown,
 * leaving the permanent ones.
 */
public class HideEnrichmentEvent {
}
