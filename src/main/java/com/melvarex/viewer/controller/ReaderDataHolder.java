/*
 * Holds the state of one open PDF document for a reader screen as a retained fragment: the opened
 * core, page count, reading direction, layout and scale modes, a page cache, the set of pages with
 * reflow content and a back-navigation stack. A static instance is set by newInstance and again on
 * attach, and getReaderDataHolder rebuilds one from the last newInstance arguments when it is
 * null. newInstance opens and authenticates the core, and setReadingDirection must run before the
 * view-to-page index mapping gives right-to-left results. Two background tasks run a delegate's
 * work and render thumbnails for uncached pages, posting each on the EventBus.
 */
package com.melvarex.viewer.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.events.ThumbnailExtractedEvent;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.utils.EnrichmentJSONParser;
import com.melvarex.viewer.utils.ReaderUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderDataHolder extends Fragment {

    public static final String TAG = "reader_data_holder";

    /**
     * Static current instance; written by newInstance and onAttach and read by
     * getReaderDataHolder, getPageIndexForViewIndex and DelegateTask.
     */
    private static ReaderDataHolder readerDataHolder;

    private String documentName;
    private String documentRootDir;
    private String issueContentId;
    private PDFCore core;
    private int documentPagesCount;
    private boolean linksAreShown;
    private boolean zoomingDisabled;
    private int linksColor;

    private DelegateTask delegateTask;
    private ExtractThumbnailTask extractThumbnailTask;

    private ReadingDirection readingDirection;
    private LandscapeMode landscapeMode;
    private PageScaleMode pageScaleMode;

    /**
     * Page objects keyed by zero-based page index, filled only through addDocumentPageAtIndex.
     */
    private SparseArray<DocumentPage> documentPages = new SparseArray<>();
    /**
     * Zero-based indexes of pages with reflow content, each at most once, filled by
     * readReflowDataFromOnStorageFile on a background thread.
     */
    private ArrayList<Integer> pageContentReflow = new ArrayList<>();

    /**
     * Starts as an empty reference rather than null, so DelegateTask can call get() before any
     * delegate is set and just skip the call.
     */
    private WeakReference<ReaderDataHolderDelegate> readerDataHolderDelegateWeakReference = new WeakReference<>(null);

    /**
     * Static copies of the newInstance arguments, kept so getReaderDataHolder can build a new
     * holder once the static reference is null.
     */
    private static String DocumentRootDir;
    private static String DocumentName;
    private static String Password;

    /**
     * Page indexes to return to with a previous-page button; pushPageIndexToStack keeps it to six
     * entries.
     */
    private Stack<Integer> previousPageStack = new Stack<>();

    public ReaderDataHolder() {
    }

    /**
     * Fills the fields before opening the core because initialiseCoreWithPassword reads
     * documentRootDir and documentName through getDocumentPath.
     */
    public static ReaderDataHolder newInstance(String documentRootDir, String documentName, String password) {

        readerDataHolder = new ReaderDataHolder();
        DocumentRootDir = documentRootDir;
        readerDataHolder.documentRootDir = documentRootDir;
        DocumentName = documentName;
        readerDataHolder.documentName = documentName;
        Password = password;
        readerDataHolder.initialiseCoreWithPassword(password);

        return readerDataHolder;
    }

    /**
     * Reuses the arguments of the last newInstance call, so a new holder reopens the same document
     * with the same password.
     */
    public static ReaderDataHolder getReaderDataHolder() {
        if (readerDataHolder == null) {
            readerDataHolder = newInstance(DocumentRootDir, DocumentName, Password);
        }

        return readerDataHolder;
    }

    /**
     * Held weakly so the holder does not keep the delegate alive; once it is collected,
     * DelegateTask does nothing.
     */
    public void setReaderDataHolderDelegate(ReaderDataHolderDelegate readerDataHolderDelegate) {
        this.readerDataHolderDelegateWeakReference = new WeakReference<>(readerDataHolderDelegate);
    }

    private void initialiseCoreWithPassword(String password) {
        try {
            core = new PDFCore(getDocumentPath());
            // documentPagesCount is set when the core needs no password or accepts the given one;
            // on a rejected password, or on an exception, it stays 0.
            if (core.needsPassword()) {
                if (core.authenticatePassword(password)) {
                    documentPagesCount = core.getPageCount();
                }
            } else {
                documentPagesCount = core.getPageCount();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public enum ReadingDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

    public enum LandscapeMode {
        SINGLE_PAGE_ONLY,
        DOUBLE_PAGE_ONLY,
        ALL_AVAILABLE
    }

    public enum ReaderOrientation {
        PORTRAIT_ONLY,
        LANDSCAPE_ONLY,
        ALL_AVAILABLE
    }

    public enum PageScaleMode {
        ASPECT_FIT,
        ASPECT_FILL
    }

    //region - Instance Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes keeps the open core, page cache and
        // stacks without reopening the document.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attached fragment becomes the static instance, so a retained fragment replaces one
        // built by getReaderDataHolder.
        readerDataHolder = this;
    }

    public void launchNonCancellableOperation() {
        // At most one DelegateTask runs at a time; a call while one is running is ignored.
        if (delegateTask == null || delegateTask.getStatus() != AsyncTask.Status.RUNNING) {
            delegateTask = new DelegateTask();
            delegateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void extractThumbnailsFromDocument(int pageSize) {
        if (core == null) {
            return;
        }

        // Same rule as launchNonCancellableOperation: a call while extraction runs is ignored, so
        // pageSize only takes effect on a later run.
        if (extractThumbnailTask == null || extractThumbnailTask.getStatus() != AsyncTask.Status.RUNNING) {
            extractThumbnailTask = new ExtractThumbnailTask(core, documentRootDir, pageSize);
            extractThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public PDFCore getMuPDFCore() {
        return core;
    }

    public int getNumberOfDisplayedPages() {
        // Needs an opened core; unlike convertViewIndexToPageIndex there is no null check here.
        return core.getDisplayedPagesCount();
    }

    public int getDocumentPagesCount() {
        return documentPagesCount;
    }

    public DocumentPage getDocumentPageAtIndex(int index) {
        return documentPages.get(index);
    }

    public void addDocumentPageAtIndex(DocumentPage documentPage, int index) {
        documentPages.put(index, documentPage);
    }

    public String getDocumentPath() {
        return documentRootDir + File.separator + documentName;
    }

    public String getEnrichmentPath() {
        return documentRootDir + File.separator + "enrichment" + File.separator;
    }

    public String getIssueRootPath() {
        return documentRootDir + File.separator;
    }

    public String getThumbnailPathAtIndex(int index) {
        // Builds the same file path that ExtractThumbnailTask checks,
        // documentRootDir/thumbCache/index.bin.
        return documentRootDir + "/" + "thumbCache/" + index + ".bin";
    }

    public String getIssueContentId() {
        return issueContentId;
    }

    public void setIssueContentId(String issueContentId) {
        this.issueContentId = issueContentId;
    }

    public String getDocumentName() {
        return documentName;
    }

    public ReadingDirection getReadingDirection() {
        return readingDirection;
    }

    public void setReadingDirection(String direction) {

        // Any value other than "RL", null included, gives left to right.
        readingDirection = TextUtils.equals(direction, "RL") ? ReadingDirection.RIGHT_TO_LEFT : ReadingDirection.LEFT_TO_RIGHT;
        if (core != null) {
            //mark the core as inverted when reading right to left
            core.setReadingInverted(readingDirection == ReadingDirection.RIGHT_TO_LEFT);
        }
    }

    /**
     * Maps a view position to the page slots it shows, in display order, with -1 for an empty
     * slot. With two displayed pages and 6 pages left to right: view 0 gives [-1, 0], view 1 gives
     * [1, 2], view 3 gives [5, -1]; right to left view 0 gives [0, -1] and view 1 gives [2, 1].
     * With one displayed page it is just [viewIndex].
     */
    public List<Integer> convertViewIndexToPageIndex(int viewIndex) {
        List<Integer> pagesIndex = new ArrayList<>();
        if (core == null) {
            return pagesIndex;
        }

        if (core.getDisplayedPagesCount() == 2) {
            if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
                if (viewIndex == 0) {
                    pagesIndex.add(0);
                    pagesIndex.add(-1);
                } else {
                    int pageIndex = 2 * viewIndex;
                    // Only an even page count reaches this: for 6 pages the last view, 3, gives 6,
                    // so the spread holds page 5 and an empty slot; for 5 pages the last view, 2,
                    // gives 4, a full pair.
                    if (pageIndex == documentPagesCount) {
                        pagesIndex.add(-1);
                    } else {
                        pagesIndex.add(pageIndex);
                    }
                    pagesIndex.add(pageIndex - 1);
                }
            } else {
                // LTR - view index 0 shows the first page alone, then pages are paired
                if (viewIndex == 0) {
                    pagesIndex.add(-1);
                    pagesIndex.add(0);
                } else {
                    int pageIndex = 2 * viewIndex;
                    pagesIndex.add(pageIndex - 1);
                    if (pageIndex == documentPagesCount) {
                        pagesIndex.add(-1);
                    } else {
                        pagesIndex.add(pageIndex);
                    }
                }
            }
        } else {
            pagesIndex.add(viewIndex);
        }

        return pagesIndex;
    }

    /**
     * For right to left, mirrors the display-order slots from convertViewIndexToPageIndex into
     * document page indexes; left to right they are returned unchanged. It reads the static
     * holder, not this.
     */
    public List<Integer> getPageIndexForViewIndex(int viewIndex) {
        List<Integer> pagesIndex = convertViewIndexToPageIndex(viewIndex);

        if (core != null && !pagesIndex.isEmpty()) {
            if (readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT) {
                for (int i = 0; i < pagesIndex.size(); i++) {
                    // Odd count in double mode: p becomes N - p - 2 and an empty slot becomes N -
                    // 1. For N = 5, view 0 [0, -1] becomes [3, 4] and view 1 [2, 1] becomes [1,
                    // 2].
                    if (core.getDisplayedPagesCount() == 2 && (readerDataHolder.getDocumentPagesCount() % 2) == 1) {
                        if (pagesIndex.get(i) != -1) {
                            pagesIndex.set(i, (readerDataHolder.getDocumentPagesCount() - pagesIndex.get(i)) - 2);
                        } else {
                            pagesIndex.set(i, readerDataHolder.getDocumentPagesCount() - 1);
                        }
                    } else {
                        // Otherwise p becomes N - p - 1 and empty slots stay -1; for N = 6, view 0
                        // [0, -1] becomes [5, -1] and view 3 [-1, 5] becomes [-1, 0].
                        if (pagesIndex.get(i) != -1) {
                            pagesIndex.set(i, (readerDataHolder.getDocumentPagesCount() - pagesIndex.get(i)) - 1);
                        }
                    }
                }
            }
        }

        return pagesIndex;
    }

    public void setLinksShown(boolean shown) {
        linksAreShown = shown;
    }

    public boolean areLinksShown() {
        return linksAreShown;
    }

    public void setLinkColor(int linksColor) {
        this.linksColor = linksColor;
    }

    public int getLinksColor() {
        return linksColor;
    }

    public void fillEnrichmentDataFromLocalJson() {

        try {
            // Read or parse failures are printed and ignored, leaving earlier enrichment data as
            // it was.
            String s = ReaderUtils.readClearDataFromLocalFile(getEnrichmentPath(), "published_v1.json");
            JSONObject jsonObject = new JSONObject(s);
            EnrichmentJSONParser.parseJson(jsonObject);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    public void loadReflowData() {
        // Runs on a plain thread; until it finishes, isReflowAvailableAtPage can return false for
        // pages not read yet.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readReflowDataFromOnStorageFile();
            }
        }).start();
    }

    private void readReflowDataFromOnStorageFile() {
        try {
            String reflowJsonPath = getIssueRootPath() + File.separator + "reflow" + File.separator;
            String reflowJsonFile = "reflow.json";

            String s = ReaderUtils.readClearDataFromLocalFile(reflowJsonPath, reflowJsonFile);

            JSONArray jsonArray = new JSONArray(s);

            for (int idx = 0; idx < jsonArray.length(); idx++) {
                JSONArray pageIndexArray = jsonArray.getJSONObject(idx).getJSONArray("pages");
                for (int pageIdx = 0; pageIdx < pageIndexArray.length(); pageIdx++) {
                    // The JSON page numbers are one-based; page 3 is stored as index 2.
                    int pageIndex = pageIndexArray.getInt(pageIdx) - 1;
                    if (!pageContentReflow.contains(pageIndex)) {
                        pageContentReflow.add(pageIndex);
                    }
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isReflowAvailableAtPage(int pageIndex) {

        if (core == null) {
            return false;
        }

        // The page index comes in as a display position, so it is mirrored back; with 10 pages,
        // position 0 becomes page 9.
        if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
            //reflow page indexes are in LTR order
            pageIndex = documentPagesCount - pageIndex - 1;
        }

        boolean doublePagesDisplayed = core.getDisplayedPagesCount() == 2;
        // In double mode the spread counts as reflowable when either pageIndex or pageIndex + 1 is
        // listed; with only 4 listed, pages 3 and 4 give true and 5 gives false.
        return doublePagesDisplayed ? !(!pageContentReflow.contains(pageIndex) && !pageContentReflow.contains(pageIndex + 1)) : pageContentReflow.contains(pageIndex);
    }

    public LandscapeMode getLandscapeMode() {
        return landscapeMode;
    }

    public void setLandscapeMode(String landscapeMode) {
        //Set which landscape format to display (S: single page, D: double page, anything else: both)
        if (TextUtils.equals(landscapeMode, "S")) {
            this.landscapeMode = LandscapeMode.SINGLE_PAGE_ONLY;
        } else if (TextUtils.equals(landscapeMode, "D")) {
            this.landscapeMode = LandscapeMode.DOUBLE_PAGE_ONLY;
        } else {
            this.landscapeMode = LandscapeMode.ALL_AVAILABLE;
        }
    }

    public PageScaleMode getPageScaleMode() {
        return pageScaleMode;
    }

    public void setPageScaleMode(String pageScaleMode) {
        //Set page scale mode to Aspect Fit for "Fit", otherwise Aspect Fill
        if (TextUtils.equals(pageScaleMode, "Fit")) {
            this.pageScaleMode = PageScaleMode.ASPECT_FIT;
        } else {
            this.pageScaleMode = PageScaleMode.ASPECT_FILL;
        }
    }

    public boolean doPreviousPageButtonShouldBeDisplayed() {
        return !previousPageStack.isEmpty();
    }

    /**
     * Returns -1 when empty, the same value used for an empty slot in the page index lists.
     */
    public int popLastPageIndexFromStack() {
        if (!previousPageStack.isEmpty()) {
            return previousPageStack.pop();
        }

        return -1;
    }

    /**
     * Pushing the index already on top is ignored, so repeated calls for one page add a single
     * entry.
     */
    public void pushPageIndexToStack(int pageIndex) {
        if (!previousPageStack.isEmpty()) {
            if (previousPageStack.peek() == pageIndex) {
                return;
            }
        }
        previousPageStack.push(pageIndex);
        // Reaching seven drops the oldest entry at the bottom, so at most six remain after each
        // push.
        if (previousPageStack.size() >= 7) {
            previousPageStack.remove(0);
        }
    }

    public void clearPreviousPageStack() {
        if (!previousPageStack.isEmpty()) {
            previousPageStack.clear();
        }
    }

    public boolean isZoomingDisabled() {
        return zoomingDisabled;
    }

    public void setZoomingDisabled(boolean isZoomingDisabled) {
        this.zoomingDisabled = isZoomingDisabled;
    }

    /**
     * Both tasks are only asked to stop here; the core and cached pages stay as they are.
     */
    public void destroyData() {
        if (delegateTask != null) {
            delegateTask.cancelTask();
        }

        if (extractThumbnailTask != null) {
            extractThumbnailTask.cancelTask();
        }
    }

    //endregion

    //region - delegate AsyncTask

    static class DelegateTask extends AsyncTask<Void, Void, Void> {

        public DelegateTask() {
        }

        /**
         * cancel(true) interrupts the worker thread, but doInBackground never checks for
         * cancellation, so the delegate's work stops only if it reacts to the interrupt itself.
         */
        public void cancelTask() {
            if (getStatus() != AsyncTask.Status.FINISHED) {
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Uses the static holder's delegate at run time, not one captured at launch, so a
            // holder replaced before the task runs decides which delegate is called.
            if (readerDataHolder.readerDataHolderDelegateWeakReference.get() != null) {
                readerDataHolder.readerDataHolderDelegateWeakReference.get().performNonCancellableOperation();
            }
            return null;
        }
    }

    /**
     * Implemented by the reader screen to supply work that launchNonCancellableOperation runs off
     * the main thread.
     */
    public interface ReaderDataHolderDelegate {

        void performNonCancellableOperation();
    }
    //endregion

    //region - ExtractThumbnailTask AsyncTask

    private static class ExtractThumbnailTask extends AsyncTask<Void, Void, Void> {

        private PDFCore core;
        private String documentRootDir;
        private int bitmapWidth;
        /**
         * Set by cancelTask and read between pages, so a cancel takes effect only after the
         * current page has been rendered.
         */
        private boolean isCancelled;

        private ExtractThumbnailTask(PDFCore core, String documentRootDir, int bitmapWidth) {
            this.core = core;
            this.documentRootDir = documentRootDir;
            this.bitmapWidth = bitmapWidth;
        }

        /**
         * Unlike DelegateTask this sets a flag instead of calling cancel, so the task still
         * reaches FINISHED normally and no interrupt reaches the rendering call.
         */
        public void cancelTask() {
            if (getStatus() != AsyncTask.Status.FINISHED) {
                isCancelled = true;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            File pageThumbsDir = new File(String.format(Locale.US, "%s/thumbCache/", documentRootDir));
            if (!pageThumbsDir.exists()) {
                pageThumbsDir.mkdirs();
            }

            // Iterates over the core's own page count, not documentPagesCount, so a core that
            // failed authentication still drives the loop.
            for (int i = 0; i < core.getPageCount(); i++) {

                String thumbFilePath = String.format(Locale.US, "%s/%d.bin", pageThumbsDir.getPath(), i);
                File thumbFile = new File(thumbFilePath);

                // Only pages without a cached file are rendered; each bitmap is posted with its
                // page index from this background thread, and this task writes no file.
                if (!thumbFile.exists()) {
                    Bitmap bitmap = core.thumbOfPageAtPosition(i, bitmapWidth);
                    EventBus.getDefault().post(new ThumbnailExtractedEvent(bitmap, i));
                }

                if (isCancelled) {
                    return null;
                }
            }
            return null;
        }
    }

    //endregion
}
