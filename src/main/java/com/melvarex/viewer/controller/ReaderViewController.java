/*
 * Hosts the page reader for a PDF document. It decides whether one or two pages share a view,
 * converts between page indexes and view indexes, places enrichment layouts on the pages on screen
 * and runs text searches in the background. onCreate takes the shared data holder and core,
 * registers for events and stores this instance in a static field. onCreateView then builds the
 * reader view and adapter, and onActivityCreated configures the view and restores the saved page.
 * The two enrichment controllers are created only by fillSelectedPageWithEnrichment; the pause,
 * hide and clear methods act on them once they exist. Searches run as static tasks that hold the
 * view and callback weakly and report back on the main thread.
 */
package com.melvarex.viewer.controller;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.core.LinkInfo;
import com.melvarex.viewer.core.LinkInfoExternal;
import com.melvarex.viewer.core.LinkInfoInternal;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.core.PDFViewerPageAdapter;
import com.melvarex.viewer.core.PageView;
import com.melvarex.viewer.core.ReaderView;
import com.melvarex.viewer.core.SearchResult;
import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.model.SearchDirection;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.ReaderPageLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReaderViewController extends Fragment {
    /**
     * Bundle key for the current page. It is written with a real page index in onSaveInstanceState
     * and read back in onActivityCreated.
     */
    private static final String CURRENT_PAGE_INDEX = "PAGE_INDEX";

    /**
     * Search outcome listener. The search tasks hold it only through a WeakReference, so if
     * nothing else references it, it can be collected and its notification skipped.
     */
    public interface SearchTaskCallback {
        void onTextFound();
        void onTextNotFound();
    }

    private ReaderDataHolder readerDataHolder;
    private DocumentReaderView mDocView;
    private PDFCore core;
    private PDFViewerPageAdapter PDFViewerPageAdapter;
    private EntireDocumentSearchTask entireDocumentSearchTask;
    private SinglePageSearchTask singlePageSearchTask;
    /**
     * Set to the most recent instance in onCreate and never cleared, so
     * getReaderViewControllerInstance returns null only before the first onCreate.
     */
    private static ReaderViewController readerFragment;
    /**
     * Only has an effect in landscape, where it forces one page per view instead of two. It is
     * read by setCoreNumberOfDisplayedPages and is false on a fresh fragment.
     */
    private boolean isSinglePageInLandscapeActivated;
    private boolean isJoystickActivated;
    /**
     * Both controllers stay null until fillSelectedPageWithEnrichment first runs, which is why
     * every method that uses them checks for null.
     */
    private EnrichmentLayoutController leftEnrichmentLayoutController;
    private EnrichmentLayoutController rightEnrichmentLayoutController;

    /**
     * Routes link taps from page views: external links open in the browser and internal links jump
     * to their page through goToPage.
     */
    private PageView.PageViewCallback pageViewCallback = new PageView.PageViewCallback() {
        @Override
        public void onLinkClicked(LinkInfo linkInfo) {
            if(linkInfo instanceof LinkInfoExternal) {
                String url = ((LinkInfoExternal)linkInfo).url;
                String subString = url.substring(0, 4);
                if(subString.equals("www."))
                    url = "http://" + url;
                ReaderUtils.openWebPageInBrowser(getContext(), url);
            }
            else if(linkInfo instanceof LinkInfoInternal) {
                // The link's page number is treated as a real page index, and goToPage converts it
                // to a view index.
                goToPage(((LinkInfoInternal)linkInfo).pageNumber);
            }
        }
    };

    public static ReaderViewController getReaderViewControllerInstance() {
        return readerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The core comes from the shared holder and may be null, so onCreateView and
        // convertRealIndexToDocIndex guard against that.
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        EventBus.getDefault().register(this);
        core = readerDataHolder.getMuPDFCore();
        readerFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page count per view has to be set on the core before the adapter and view are built,
        // because the core's displayed page count drives index conversion.
        if(core != null) {
            setCoreNumberOfDisplayedPages();
        }

        // mDocView is null until this runs, so methods called earlier that dereference it without
        // a check, such as setDocumentReaderViewCallback, would fail.
        mDocView = new DocumentReaderView(getActivity());
        mDocView.setPageViewCallback(pageViewCallback);
        PDFViewerPageAdapter = new PDFViewerPageAdapter(getActivity(), core);
        mDocView.setAdapter(PDFViewerPageAdapter);
        return mDocView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Enrichment JSON is read on a plain background thread. Nothing here joins that thread, so
        // it may still be loading when enrichment is first placed.
        Thread enrichmentDataFillThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readerDataHolder.fillEnrichmentDataFromLocalJson();
            }
        });
        enrichmentDataFillThread.start();

        mDocView.setBackgroundColor(Color.WHITE);
        // Copies the fragment's single-page flag to the view so the view's mode matches the count
        // set on the core in onCreateView.
        mDocView.setSinglePageModeActivated(isSinglePageInLandscapeActivated);
        mDocView.setZoomingDisabled(readerDataHolder.isZoomingDisabled());
        if(savedInstanceState != null) {
            // The saved value is a real page index from getCurrentPageIndex, so it is converted to
            // a view index before it is restored.
            int currentIndex = savedInstanceState.getInt(CURRENT_PAGE_INDEX);
            mDocView.setDisplayedViewIndex(convertRealIndexToDocIndex(currentIndex));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the first real page shown, or -1 when the displayed view maps to no page.
        outState.putInt(CURRENT_PAGE_INDEX, getCurrentPageIndex());
    }

    /**
     * Sets one page per view when in portrait, when the document allows only single pages in
     * landscape, or when the user turned on single-page mode; otherwise two.
     * convertRealIndexToDocIndex depends on this count, so it must be set before any conversion.
     */
    private void setCoreNumberOfDisplayedPages() {
        //Display single page if it's portrait orientation
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ||
                //Display single page if document is preset to be displayed in single page mode
                readerDataHolder.getLandscapeMode() == ReaderDataHolder.LandscapeMode.SINGLE_PAGE_ONLY ||
                //Display single page if isSinglePageModeActivated
                isSinglePageInLandscapeActivated) {
            core.setDisplayPagesCount(1);
        }
        else {
            core.setDisplayPagesCount(2);
        }

    }

    public void setDocumentReaderViewCallback(DocumentReaderView.DocumentReaderViewCallback docViewCallback) {
        mDocView.setDocumentReaderViewCallback(docViewCallback);
    }

    // Media Pausing ==================================================================================
    public void pauseMediaInCurrentPage() {
        // Pausing only touches controllers that exist; before any enrichment placement this does
        // nothing.
        if(rightEnrichmentLayoutController != null)
            rightEnrichmentLayoutController.pauseMediaViews();
        if(leftEnrichmentLayoutController != null)
            leftEnrichmentLayoutController.pauseMediaViews();
    }

    // Media hide =====================================================================================
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void hideEnrichmentEventReceived(HideEnrichmentEvent hideEnrichmentEvent) {
        // Runs on the main thread because of the subscription mode, so the views can be touched
        // directly.
        if(rightEnrichmentLayoutController != null)
            rightEnrichmentLayoutController.hideNonPermanentViews();
        if(leftEnrichmentLayoutController != null)
            leftEnrichmentLayoutController.hideNonPermanentViews();
    }

    // Enrichment Destruction =========================================================================
    public void clearEnrichmentInCurrentPage() {
        if(rightEnrichmentLayoutController != null)
            rightEnrichmentLayoutController.clearAllEnrichment();
        if(leftEnrichmentLayoutController != null)
            leftEnrichmentLayoutController.clearAllEnrichment();
    }

    // Media placing ==================================================================================
    public void fillSelectedPageWithEnrichment(final List<Integer> indexList) {
        if(indexList.isEmpty())
            return;

        // The work runs 200 ms later on the view's thread. The selected view is read at that
        // point, and if there is none, no enrichment is placed.
        mDocView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ReaderPageLayout readerLayout = (ReaderPageLayout) mDocView.getSelectedView();
                if (readerLayout != null) {
                    // Each call makes a new left controller, replacing the old one without
                    // clearing it. toggleSinglePageMode calls clearEnrichmentInCurrentPage before
                    // it refills for that reason.
                    leftEnrichmentLayoutController = new EnrichmentLayoutController(readerLayout.getLeftEnrichmentLayout());

                    if(indexList.size() == 1) {
                        leftEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(indexList.get(0));
                        readerLayout.hideRightEnrichmentLayout();
                    }
                    else {
                        readerLayout.showRightEnrichmentLayout();
                        rightEnrichmentLayoutController = new EnrichmentLayoutController(readerLayout.getRightEnrichmentLayout());
                        int leftPageIndex = indexList.get(0);
                        int rightPageIndex = indexList.get(1);

                        //Pages are swapped for right-to-left reading direction
                        if(readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                            leftPageIndex = indexList.get(1);
                            rightPageIndex = indexList.get(0);
                        }

                        // -1 marks an empty slot in a spread, so with [-1, 0] only the right side
                        // gets enrichment.
                        if(leftPageIndex > -1)
                            leftEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(leftPageIndex);

                        if(rightPageIndex > -1)
                            rightEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(rightPageIndex);
                    }

                }
            }
        }, 200);
    }

    // Night Mode =====================================================================================
    public boolean isNightModeActivated() {
        return mDocView.isNightModeActivated();
    }

    public void setNightModeActivated(boolean isActivated) {
        mDocView.setNightModeState(isActivated);
    }

    // Joystick =======================================================================================
    public boolean isJoystickActivated() {
        return isJoystickActivated;
    }

    public void setJoystickActivated(boolean activated) {
        isJoystickActivated = activated;
        mDocView.setJoystickActivated(isJoystickActivated);
    }

    // Single Page Mode ===============================================================================
    public boolean isSinglePageModeAvailable() {
        // Single-page mode is offered only when pages are not scaled with aspect fit and the
        // document is not locked to double pages.
        return (readerDataHolder.getPageScaleMode() != ReaderDataHolder.PageScaleMode.ASPECT_FIT &&
                readerDataHolder.getLandscapeMode() != ReaderDataHolder.LandscapeMode.DOUBLE_PAGE_ONLY);
    }

    public boolean isSinglePageInLandscapeActivated() {
        return isSinglePageInLandscapeActivated;
    }

    /**
     * Switches between one and two pages per view in landscape and does nothing in portrait. The
     * order matters: the current page is captured first, then the new count is applied, then page
     * bitmaps are released, the pages reset and the adapter invalidated.
     */
    public void toggleSinglePageMode(boolean reorderPages, boolean isSinglePageInLandscapeActivated) {
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return;

        // Read before the display count changes, while the displayed view index still maps to the
        // pages that were on screen; -1 means no page is shown, so nothing is changed.
        int pageViewIndex = getCurrentPageIndex();
        if(pageViewIndex == -1)
            return;
        this.isSinglePageInLandscapeActivated = isSinglePageInLandscapeActivated;

        mDocView.setSinglePageModeActivated(isSinglePageInLandscapeActivated);
        setCoreNumberOfDisplayedPages();

        // Frees the bitmaps held by the page views before the pages are rebuilt with the new
        // layout.
        destroyReaderLayout();

        mDocView.resetReaderPages();

        PDFViewerPageAdapter.releaseBitmaps();
        PDFViewerPageAdapter.invalidateAdapter();
        PDFViewerPageAdapter.notifyDataSetInvalidated();
        // Without reordering, the view keeps whatever index resetReaderPages leaves it at, and
        // enrichment is not refilled here.
        if(reorderPages) {
            //Refills the enrichment directly when goToPage returns false
            if( !goToPage(pageViewIndex) ) {
                clearEnrichmentInCurrentPage();
                // Converts the page index to its view index and fills the enrichment for the pages
                // that view holds.
                fillSelectedPageWithEnrichment(readerDataHolder.convertViewIndexToPageIndex(convertRealIndexToDocIndex(pageViewIndex)));
            }
        }
    }
    // Page functions ==================================================================================
    //Returns the first page index that is not -1 if displaying two pages
    public int getCurrentPageIndex() {
        // Maps the displayed view index to page indexes: one entry per view in single-page mode,
        // and two entries in double mode, where -1 marks an empty side.
        List<Integer> indexes = readerDataHolder.convertViewIndexToPageIndex(mDocView.getDisplayedViewIndex());

        if(indexes.isEmpty())
            return -1;

        int indexSize = indexes.size();
        int currentPageIndex;

        // For example, [-1, 0] gives 0, [6, 7] gives 6, and an empty list gives -1.
        if(indexSize == 1)
            currentPageIndex = indexes.get(0);
        else
            currentPageIndex = (indexes.get(0) == -1) ? indexes.get(1) : indexes.get(0);

        return currentPageIndex;
    }

    public List<Integer> getCurrentPageIndexList() {
        // Like getCurrentPageIndex but keeps every real page. For example, [-1, 0] gives [0], [6,
        // -1] gives [6] and [6, 7] is kept whole.
        List<Integer> indexes = readerDataHolder.convertViewIndexToPageIndex(mDocView.getDisplayedViewIndex());

        // Empty and single-entry lists are returned as the same list object the holder produced,
        // not as a copy.
        if(indexes.isEmpty() || indexes.size() == 1)
            return indexes;

        List<Integer> currentPageIndexList = new ArrayList();

        if(indexes.get(0) == -1)
            currentPageIndexList.add(indexes.get(1));
        else if(indexes.get(1) == -1)
            currentPageIndexList.add(indexes.get(0));
        else
            currentPageIndexList.addAll(indexes);

        return currentPageIndexList;
    }

    /**
     * Applies the document's link visibility and colour on every navigation, then returns whatever
     * setDisplayedViewIndex reports for the converted index.
     */
    public boolean goToPage(int pageIndex) {
        //Sets the links to be displayed if the document is configured to do so
        mDocView.setLinksShown(readerDataHolder.areLinksShown());
        //Sets the color of the links if the document is configured to do so
        mDocView.setLinksColor(readerDataHolder.getLinksColor());
        return mDocView.setDisplayedViewIndex(convertRealIndexToDocIndex(pageIndex));
    }

    /**
     * Converts a real page index to a view index, and leaves it unchanged when one page is shown
     * or the core is null. In double mode with an odd page count read right to left, it halves the
     * index: 4 and 5 both give 2. Otherwise indexes 0 and 1 stay as they are and larger ones give
     * quotient plus remainder, so 2 gives 1, 3 and 4 give 2 and 5 gives 3. That puts page 0 alone
     * and then pairs 1-2, 3-4 and so on.
     */
    public int convertRealIndexToDocIndex(int readerRealIndex) {
        int docIndex = readerRealIndex;
        if(core != null && core.getDisplayedPagesCount() == 2) {
            if(readerDataHolder.getDocumentPagesCount() % 2 == 1 && readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                docIndex = readerRealIndex / 2;
            }
            else if(readerRealIndex > 1){
                int quotient = readerRealIndex / 2;
                int rest = readerRealIndex % 2;
                docIndex = quotient + rest;
            }
        }

        return docIndex;
    }

    // Search ==========================================================================================
    public void searchKeywordInEntireDocumentInDirection(String searchKeyword, SearchDirection searchDirection, SearchTaskCallback searchTaskCallback) {
        // Only one whole-document search is meant to run at a time, so a running one is flagged to
        // stop before the new one starts.
        cancelEntireDocumentSearchIfRunning();

        //Picks whether to start the search from current page to page count or vice versa
        int searchIncrement = (searchDirection == SearchDirection.BACKWARD) ? -1 : 1;

        //Starts the search at the next page so that the result of the current page is not displayed in the results
        int startIndex = (searchDirection == SearchDirection.NONE) ? mDocView.getDisplayedViewIndex() : mDocView.getDisplayedViewIndex() + searchIncrement;

        // Runs on the thread pool executor, so it can run alongside a single-page search.
        entireDocumentSearchTask = new EntireDocumentSearchTask(core, searchKeyword, startIndex, searchIncrement);
        entireDocumentSearchTask.setDocView(mDocView);
        entireDocumentSearchTask.setSearchTaskCallback(searchTaskCallback);
        entireDocumentSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only sets the task's flag. The search loop checks it before each page, and a task that is
     * not in the RUNNING state is not flagged.
     */
    public void cancelEntireDocumentSearchIfRunning() {
        if (entireDocumentSearchTask != null && entireDocumentSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            entireDocumentSearchTask.cancelSearch();
        }
    }

    public void searchKeywordListInDisplayedPage(List<String> keywords, SearchTaskCallback searchTaskCallback) {
        cancelSinglePageSearchIfRunning();
        // Searches only the page at the displayed view index, with every keyword, and replaces any
        // earlier single-page task.
        singlePageSearchTask = new SinglePageSearchTask(core, keywords, mDocView.getDisplayedViewIndex());
        singlePageSearchTask.setDocView(mDocView);
        singlePageSearchTask.setSearchTaskCallback(searchTaskCallback);
        singlePageSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelSinglePageSearchIfRunning() {
        if (singlePageSearchTask != null && singlePageSearchTask.getStatus() == AsyncTask.Status.RUNNING)
            singlePageSearchTask.cancelSearch();
    }

    public void clearDisplayedSearchHighlights() {
        // Passing null to the view removes the current highlights.
        mDocView.displaySearchResults(null);
    }

    // Destruction ====================================================================================
    public void destroyReaderLayout() {
        if(mDocView != null) {
            mDocView.applyToChildren(new ReaderView.ViewMapper() {
                @Override
                public void applyToView(View view) {
                    PageView pageView = ((ReaderPageLayout) view).getPageView();
                    pageView.releaseBitmaps();
                }
            });
        }
    }

    public void showHighlightView() {
        if(mDocView != null)
            mDocView.showHighlightView();
    }

    public void hideHighlightView() {
        if(mDocView != null)
            mDocView.hideHighlightView();
    }

    /**
     * Static, so it holds no hidden reference to the fragment. The view and callback are reached
     * only through weak references that start empty until their setters are called.
     */
    private static class EntireDocumentSearchTask extends AsyncTask<Void, Void, SearchResult> {
        private PDFCore core;
        private String keyword;
        private WeakReference<DocumentReaderView> docViewWeakReference;
        private WeakReference<SearchTaskCallback> searchTaskCallbackWeakReference;
        private int startIndex;
        private int increment;
        private boolean isSearchCancelled;

        private EntireDocumentSearchTask(PDFCore core, String keyword, int startIndex, int increment) {
            this.core = core;
            this.keyword = keyword;
            this.startIndex = startIndex;
            this.increment = increment;
            docViewWeakReference = new WeakReference<>(null);
            searchTaskCallbackWeakReference = new WeakReference<>(null);
        }

        private void setDocView(DocumentReaderView mDocView) {
            docViewWeakReference = new WeakReference<>(mDocView);
        }

        private void cancelSearch() {
            // Makes the search loop stop at its next check and suppresses the not-found callback
            // in onPostExecute.
            isSearchCancelled = true;
        }

        private void setSearchTaskCallback(SearchTaskCallback searchTaskCallback) {
            searchTaskCallbackWeakReference = new WeakReference<>(searchTaskCallback);
        }

        @Override
        protected SearchResult doInBackground(Void... voids) {
            // Without a core there is nothing to search, and onPostExecute then reports not found.
            if(core == null)
                return null;

            isSearchCancelled = false;

            //The page the search stops at wraps to the last page instead of -1
            int nextSearchPage = startIndex - increment;
            // The stop page is one step back from the start, which is the current page. For
            // forward search with no direction from page 0 it would be -1, so it wraps to the last
            // page.
            if(nextSearchPage == -1)
                nextSearchPage = core.getPageCount() - 1;

            //Starts the search on next page and continues until it returns to current
            int realPage = startIndex;
            // displayPage starts a full page count above startIndex so the modulo stays
            // non-negative. The loop checks realPage only after searching it, so the stop page is
            // searched last. With 10 pages, searching backward from page 0 starts at -1, and the
            // order is 9, 8, down to 0.
            for(int displayPage = startIndex + core.getPageCount(); realPage != nextSearchPage && !isSearchCancelled; displayPage += increment) {
                //The MOD operator is used to keep the page index at 0 if it goes past the end
                // or to it's maximum if it goes past the beginning
                realPage = displayPage % core.getPageCount();
                RectF[] searchResults = core.searchTextInPage(realPage, keyword);

                // A page with a null or empty hit array is skipped, and the first page with any
                // hit ends the search.
                if ( !(searchResults != null && searchResults.length > 0) )
                    continue;

                return new SearchResult(realPage, searchResults);
            }

            return null;
        }

        @Override
        protected void onPostExecute(SearchResult searchResult) {
            // A null result after cancelling stays silent; otherwise the caller hears not found if
            // the callback is still reachable.
            if(searchResult == null) {
                if(!isSearchCancelled && searchTaskCallbackWeakReference.get() != null)
                    searchTaskCallbackWeakReference.get().onTextNotFound();
            }
            else {
                // If the view has been collected, the result is dropped and the found callback is
                // not called either.
                if (docViewWeakReference.get() == null)
                    return;
                docViewWeakReference.get().displaySearchResults(searchResult);
                docViewWeakReference.get().setDisplayedViewIndex(searchResult.getPageNumber());

                if(searchTaskCallbackWeakReference.get() != null)
                    searchTaskCallbackWeakReference.get().onTextFound();
            }
        }
    }

    /**
     * Searches one page for every keyword and merges all their hits into one result, reporting
     * back the same way as the whole-document task.
     */
    private static class SinglePageSearchTask extends AsyncTask<Void, Void, SearchResult> {

        private PDFCore core;
        private List<String> keywordList;
        private WeakReference<DocumentReaderView> docViewWeakReference;
        private WeakReference<SearchTaskCallback> searchTaskCallbackWeakReference;
        private int pageIndex;
        private boolean isSearchCancelled;

        private SinglePageSearchTask(PDFCore core, List<String> keywordList, int pageIndex) {
            this.core = core;
            this.keywordList = keywordList;
            this.pageIndex = pageIndex;
            docViewWeakReference = new WeakReference<>(null);
            searchTaskCallbackWeakReference = new WeakReference<>(null);
        }

        private void setDocView(DocumentReaderView mDocView) {
            docViewWeakReference = new WeakReference<>(mDocView);
        }

        private void cancelSearch() {
            isSearchCancelled = true;
        }

        private void setSearchTaskCallback(SearchTaskCallback searchTaskCallback) {
            searchTaskCallbackWeakReference = new WeakReference<>(searchTaskCallback);
        }

        @Override
        protected SearchResult doInBackground(Void... voids) {
            if(core == null)
                return null;

            isSearchCancelled = false;
            List<RectF> searchResultsList = new ArrayList<>();
            for (String keyword : keywordList) {
                // Keywords are searched in list order, so the merged hits keep that keyword order.
                RectF[] searchResults = core.searchTextInPage(pageIndex, keyword);
                // A null result means no hit for that keyword. Hits from all keywords
                // are merged into one result for the page.
                if (searchResults != null)
                    Collections.addAll(searchResultsList, searchResults);
            }

            // Returns null when no keyword had a hit, which onPostExecute reports as not found
            // unless the search was cancelled.
            return (searchResultsList.isEmpty()) ? null :
                    new SearchResult(pageIndex, searchResultsList.toArray(new RectF[0]));
        }

        @Override
        protected void onPostExecute(SearchResult searchResult) {
            if(searchResult == null) {
                if(!isSearchCancelled && searchTaskCallbackWeakReference.get() != null)
                    searchTaskCallbackWeakReference.get().onTextNotFound();
            }
            else {
                // Unlike the whole-document task, the found callback still fires here even when
                // the view is gone.
                if(docViewWeakReference.get() != null)
                    docViewWeakReference.get().displaySearchResults(searchResult);

                if(searchTaskCallbackWeakReference.get() != null)
                    searchTaskCallbackWeakReference.get().onTextFound();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate. The static instance field is not cleared here.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
