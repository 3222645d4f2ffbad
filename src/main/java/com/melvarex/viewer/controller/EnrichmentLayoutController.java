package com.melvarex.viewer.controller;

import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.WebProperties;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.FileVideoView;
import com.melvarex.viewer.view.HTMLView;
import com.melvarex.viewer.view.SlideshowView;
import com.melvarex.viewer.view.WebMediaView;

/**
 * Fills one page's EnrichmentLayout with the views of that page's enrichments, wired to an
 * EnrichmentBehaviourHandler, and pauses, hides or removes them for the reader.
 */
public class EnrichmentLayoutController {

    private EnrichmentLayout enrichmentLayout;

    public EnrichmentLayoutController(EnrichmentLayout enrichmentLayout) {
        this.enrichmentLayout = enrichmentLayout;
    }

    /**
     * Adds a view for each inline enrichment of the page and shows the permanent ones. Pages
     * without enrichment, or whose data is not read yet, get nothing.
     */
    public void placeEnrichmentOnPageAtIndex(int pageIndex) {
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        DocumentPage documentPage = readerDataHolder.getDocumentPageAtIndex(pageIndex);
        if (documentPage == null)
            return;

        String enrichmentPath = readerDataHolder.getEnrichmentPath();
        EnrichmentBehaviourHandler behaviourHandler = new EnrichmentBehaviourHandler(documentPage, enrichmentLayout, enrichmentPath);
        for (Enrichment enrichment : documentPage.getEnrichmentList()) {
            // FULLSCREEN_ONLY enrichments have no view; buttons open them.
            if (enrichment.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY)
                continue;

            BaseEnrichmentView enrichmentView;
            switch (enrichment.enrichmentType) {
                case BUTTON:
                    enrichmentView = new ButtonView(enrichmentLayout.getContext(), enrichment, pageIndex, behaviourHandler.onButtonViewEventListener);
                    break;
                case SLIDESHOW:
                    enrichmentView = new SlideshowView(enrichmentLayout.getContext(), enrichment, enrichmentPath, behaviourHandler.onDiapoViewEventListener);
                    break;
                case VIDEO:
                    enrichmentView = new FileVideoView(enrichmentLayout.getContext(), enrichment, enrichmentPath, behaviourHandler.onFileVideoViewEventListener);
                    break;
                default:
                    if (((WebProperties) enrichment.specificProperties).sourceType == WebProperties.SourceType.EMBED) {
                        enrichmentView = new WebMediaView(enrichmentLayout.getContext(), enrichment, behaviourHandler.onWebMediaViewEventListener);
                    } else {
                        enrichmentView = new HTMLView(enrichmentLayout.getContext(), enrichment, enrichmentPath, behaviourHandler.onHTMLViewEventListener);
                    }
                    break;
            }
            enrichmentLayout.addView(enrichmentView);
            if (enrichment.lifeCycle.permanent)
                enrichmentView.activate();
        }
    }

    public void pauseMediaViews() {
        for (int i = 0; i < enrichmentLayout.getChildCount(); i++) {
            ((BaseEnrichmentView) enrichmentLayout.getChildAt(i)).pauseMedia();
        }
    }

    /**
     * Hides the views that buttons have shown; permanent views stay.
     */
    public void hideNonPermanentViews() {
        for (int i = 0; i < enrichmentLayout.getChildCount(); i++) {
            BaseEnrichmentView enrichmentView = (BaseEnrichmentView) enrichmentLayout.getChildAt(i);
            if (!enrichmentView.getEnrichment().lifeCycle.permanent && enrichmentView.isViewActivated())
                enrichmentView.deactivate();
        }
    }

    public void clearAllEnrichment() {
        enrichmentLayout.removeAllViews();
    }
}
