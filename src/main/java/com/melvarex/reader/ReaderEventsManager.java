/*
 * Builds analytics tags for reader activity and passes them to AnalyticsManager. It covers
 * enrichment displays arriving over EventBus, time spent on the visible pages, reader option
 * choices and search keywords. The constructor registers with the default EventBus, so
 * destroyEventsManager must be called to unregister. Page timing is a two-step sequence:
 * startCountingTimeForPages records a start time for each page, and tagMovedOffPages later sends
 * one duration tag for each recorded page.
 */
package com.melvarex.reader;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.viewer.events.EnrichmentTagEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReaderEventsManager {

    private String idForPublisher;
    private String contentId;
    private List<Integer> pagesNumbers;
    private List<PageTagData> pageTagDataArray;
    private AnalyticsManager analyticsManager;

    ReaderEventsManager(final String contentId, final String idForPublisher) {
        this.idForPublisher = idForPublisher;
        this.contentId = contentId;
        pagesNumbers = new ArrayList<>();
        pageTagDataArray = new ArrayList<>();
        analyticsManager = AnalyticsManager.getAnalyticsManagerInstance();
        EventBus.getDefault().register(this);
    }

    /**
     * Equality uses only pageNumber, which lets the contains check in startCountingTimeForPages
     * drop duplicate page numbers.
     */
    private class PageTagData {
        private int pageNumber = -1;
        private long timestamp;

        @Override
        public boolean equals(Object obj) {
            return getClass() == obj.getClass() && ((PageTagData)obj).pageNumber == pageNumber;
        }
    }

    /**
     * Runs on the main thread, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEnrichmentTagEventReceived(@NonNull final EnrichmentTagEvent enrichmentTagEvent) {

        final AnalyticTag enrichmentTag = AnalyticTag.newInstance("enrichissement_affiché");
        enrichmentTag.addParameter("code", idForPublisher);
        enrichmentTag.addParameter("contentId", contentId);
        enrichmentTag.addParameter("nom", enrichmentTagEvent.getEnrichmentName());
        enrichmentTag.addParameter("type", enrichmentTagEvent.getEnrichmentType());

        analyticsManager.sendTag(enrichmentTag);
    }

    /**
     * Start counting time for pages
     * @param pageNumbers to start counting time for
     */
    void startCountingTimeForPages(@NonNull final List<Integer> pageNumbers) {
        // An empty list leaves the previous pages and start times untouched.
        if (pageNumbers.isEmpty()) {
            return;
        }

        // Clearing first means only the latest set of pages is timed; start times from the earlier
        // set that were not yet tagged are discarded.
        this.pagesNumbers.clear();
        pageTagDataArray.clear();

        this.pagesNumbers.addAll(pageNumbers);

        for (Integer pageNumber: pageNumbers) {
            PageTagData pageReadTagData = new PageTagData();
            pageReadTagData.pageNumber = pageNumber;
            pageReadTagData.timestamp = SystemClock.elapsedRealtime();

            // Example: an input of [4, 5, 4] stores two entries, one for page 4 and one for page
            // 5.
            if (!pageTagDataArray.contains(pageReadTagData)) {
                pageTagDataArray.add(pageReadTagData);
            }
        }
    }

    void tagMovedOffPages() {
        for (PageTagData pageTagData: pageTagDataArray) {
            // Skips any entry still holding the default page number of -1.
            if (pageTagData.pageNumber >= 0) {
                // SystemClock.elapsedRealtime() -> return the time elapsed since the device was booted
                long pageVisibleTime = SystemClock.elapsedRealtime() - pageTagData.timestamp;
                AnalyticTag pageVisibleTimeTag = AnalyticTag.newInstance("page_affichée");
                pageVisibleTimeTag.addParameter("code", idForPublisher);
                pageVisibleTimeTag.addParameter("contentId", contentId);
                // Page numbers are zero-based here and are sent one-based.
                pageVisibleTimeTag.addParameter("page", String.valueOf(pageTagData.pageNumber + 1));
                // toSeconds truncates: a start at 10000 ms and a current time of 17500 ms give
                // 7500 ms, which is sent as 7. Entries are not removed here, so they stay until
                // the next startCountingTimeForPages.
                long timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(pageVisibleTime);
                pageVisibleTimeTag.addParameter("durée_en_secondes", String.valueOf(timeInSeconds));
                analyticsManager.sendTag(pageVisibleTimeTag);
            }
        }
    }

    void tagReaderOptions(final boolean isSinglePageModeActivated, final boolean isNightModeActivated) {

        AnalyticTag nightModeAnalyticsTag = AnalyticTag.newInstance("options_de_lecture");
        // The booleans are sent as the strings "true" or "false"; unlike the other tags, this one
        // gets no code or contentId parameter.
        nightModeAnalyticsTag.addParameter("mode_simple_page", String.valueOf(isSinglePageModeActivated));
        nightModeAnalyticsTag.addParameter("mode_nuit", String.valueOf(isNightModeActivated));
        analyticsManager.sendTag(nightModeAnalyticsTag);
    }

    void tagSearchKeyword(final String keyword) {
        AnalyticTag searchAnalyticTag = AnalyticTag.newInstance("recherche_activée");
        searchAnalyticTag.addParameter("code", idForPublisher);
        searchAnalyticTag.addParameter("contentId", contentId);
        searchAnalyticTag.addParameter("mot_clé", keyword);
        analyticsManager.sendTag(searchAnalyticTag);
    }

    void destroyEventsManager() {
        EventBus.getDefault().unregister(this);
    }
}
