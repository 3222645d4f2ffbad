package com.melvarex.viewer.events;

/**
 * Bus event posted each time an enrichment's view is shown, so that the display is tagged for
 * analytics with the enrichment's name and type.
 */
public class EnrichmentTagEvent {

    private String enrichmentName;
    private String enrichmentType;

    /**
     * Posted on every activation, so each display of the same enrichment is tagged again.
     */
    public EnrichmentTagEvent(String enrichmentName, String enrichmentType) {
        this.enrichmentName = enrichmentName;
        this.enrichmentType = enrichmentType;
    }

    public String getEnrichmentName() {
        // Empty rather than null when the JSON has no name.
        return enrichmentName;
    }

    public String getEnrichmentType() {
        // The EnrichmentType constant name, such as BUTTON or VIDEO.
        return enrichmentType;
    }
}
