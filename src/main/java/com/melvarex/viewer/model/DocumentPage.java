package com.melvarex.viewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the document as the enrichment data describes it: the enrichments placed on it.
 */
public class DocumentPage {

    /**
     * Filled in JSON order by the parser; empty when the page's list is.
     */
    private final List<Enrichment> enrichmentList = new ArrayList<>();

    public List<Enrichment> getEnrichmentList() {
        return enrichmentList;
    }
}
