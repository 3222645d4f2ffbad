/*
 * Opens a stored issue and keeps its reading state across rotation. onCreate reads the intent
 * extras, reuses or creates the retained ReaderDataHolder (starting thumbnail extraction only for
 * a new one), registers on the event bus and adds the viewer fragment; onPostCreate then binds
 * that fragment, builds the thumbnail strip and moves to the first page. Displayed pages are
 * handled in onPageDisplayed, which updates the strip, the joystick, analytics timing, search
 * highlights and the saved page of the issue. Indexes cross between the reader's order and the
 * document's order through mirrorPageIndex, which matters when reading right to left. For a
 * preview, onResume and onPause drive the timer whose end shows BuyIssuePopup, and only a
 * finishing reader releases the viewer, closes the document and clears the thumbnail cache.
 */
package com.melvarex.reader;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.model.Bookmark;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.events.ThumbnailExtractedEvent;
import com.melvarex.viewer.model.SearchDirection;
import com.melvarex.viewer.utils.ThumbnailManager;
import com.pelrilin.kabibi.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Reader of a stored issue. It hosts the retained document holder and the page viewer fragment,
 * with the top menu bar, the strip of page thumbnails, the zoom joystick, the bookmarks panel and
 * the search bar. An issue the user does not own is read as a timed preview that ends in the
 * purchase popup.
 */
public class ReaderActivity extends AppCompatActivity implements ReaderDataHolder.ReaderDataHolderDelegate,
        ThumbnailManager.ThumbnailManagerDelegate, DocumentReaderView.DocumentReaderViewCallback,
        ReaderViewController.SearchTaskCallback, PreviewManager.PreviewManagerCallback,
        BuyIssuePopup.BuyIssuePopupCallback {

    /**
     * Tag under which the viewer fragment is added in onCreate and looked up again in
     * onPostCreate.
     */
    private static final String READER_VIEW_CONTROLLER_TAG = "reader_view_controller";
    /**
     * Width of the extracted thumbnails, converted to pixels for the current screen before
     * extraction starts.
     */
    private static final int THUMBNAIL_WIDTH_DP = 150;
    /**
     * Where the displayed page sits in the strip, as a part of the strip's width from its start.
     */
    private static final float CHEMIN_DE_FER_OFFSET_RATIO = 0.4f;
    /**
     * Item ids of the options popup menu, matched in its click listener.
     */
    private static final int OPTION_SINGLE_PAGE = 1;
    private static final int OPTION_NIGHT_MODE = 2;
    private static final int OPTION_JOYSTICK = 3;

    private ReaderDataHolder readerDataHolder;
    private ReaderViewController readerViewController;
    private ReaderEventsManager readerEventsManager;
    private PreviewManager previewManager;
    private BookmarksMenuViewController bookmarksMenuViewController;

    private ReaderMenuTopBar readerMenuTopBar;
    private CheminDeFerView cheminDeFerView;
    private PDFPreviewPagerAdapter pdfPreviewPagerAdapter;
    private PageJoystickView pageJoystickView;
    private BookmarksMenuView bookmarksMenuView;
    private View searchLayout;
    private EditText searchEditText;

    private String contentId;
    private String idForPublisher;
    private String issuePrice;
    private int previewPeriod;
    /**
     * True only when the PLAY_MODE extra names the PREVIEW mode; it decides whether the preview
     * timer runs in onResume and onPause.
     */
    private boolean isPreview;
    /**
     * Read once from the holder; mirrorPageIndex and the strip's list of thumbnail paths depend on
     * it.
     */
    private int documentPagesCount;
    private boolean readingInverted;
    /**
     * View index of the page last displayed, kept so a thumbnail extracted later can refresh the
     * joystick image for that view.
     */
    private int displayedViewIndex;
    /**
     * Keywords and pages of the content search the reader was opened from; the keywords are
     * highlighted on those pages.
     */
    private ArrayList<String> searchKeywords;
    private ArrayList<Integer> searchResultPages;
    /**
     * A keyword different from this one restarts the search; it is set to null when the search bar
     * closes.
     */
    private String lastSearchKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_activity);

        Bundle extras = getIntent().getExtras();
        contentId = extras.getString("contentId");
        idForPublisher = extras.getString("ID_FOR_PUBLISHER");
        previewPeriod = extras.getInt("PREVIEW_PERIOD");
        issuePrice = extras.getString("ISSUE_PRICE");
        // A missing PLAY_MODE extra compares as false, so the issue is read in full.
        isPreview = ReadIssueAction.IssuePlayMode.PREVIEW.toString().equals(extras.getString("PLAY_MODE"));
        searchKeywords = extras.getStringArrayList("search_keywords");
        searchResultPages = extras.getIntegerArrayList("search_result_pages_list");

        String readerOrientation = extras.getString("readerOrientation");
        // "P" and "L" lock portrait or landscape while still following the sensor; any other value
        // leaves the requested orientation unchanged.
        if ("P".equals(readerOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if ("L".equals(readerOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The holder is retained, so after a rotation it is found again with its open document.
        readerDataHolder = (ReaderDataHolder) fragmentManager.findFragmentByTag(ReaderDataHolder.TAG);
        if (readerDataHolder == null) {
            // The intent's reader settings are applied only when the holder is created; a retained
            // holder already holds them.
            readerDataHolder = ReaderDataHolder.newInstance(extras.getString("ISSUE_DIR"),
                    extras.getString("DOCUMENT_NAME"), extras.getString("PDF_DECRYPTION_KEY"));
            readerDataHolder.setIssueContentId(contentId);
            readerDataHolder.setReadingDirection(extras.getString("readingDirection"));
            readerDataHolder.setLandscapeMode(extras.getString("landscapeMode"));
            readerDataHolder.setPageScaleMode(extras.getString("singlePageScaleMode"));
            readerDataHolder.setZoomingDisabled(isTrue(extras.getString("zoomDisabled")));
            readerDataHolder.setLinksShown(isTrue(extras.getString("pdfLinksDisplayed")));
            // parseColor accepts forms such as "#RRGGBB"; a string it cannot read throws
            // IllegalArgumentException.
            if (extras.getString("pdfLinksColor") != null) {
                readerDataHolder.setLinkColor(Color.parseColor(extras.getString("pdfLinksColor")));
            }
            // commitNow adds the holder synchronously, so it is in the fragment manager before
            // extraction starts and before the viewer fragment is added.
            fragmentManager.beginTransaction().add(readerDataHolder, ReaderDataHolder.TAG).commitNow();
            // Registration happens before extraction starts, so onThumbnailExtracted receives the
            // events of the first pages too.
            EventBus.getDefault().register(this);
            // Extraction is started only for a new holder; after a rotation the retained holder's
            // extraction is not started again.
            readerDataHolder.extractThumbnailsFromDocument(Utils.convertDpToPx(this, THUMBNAIL_WIDTH_DP));
        } else {
            EventBus.getDefault().register(this);
        }
        // Set on every creation so the retained holder reports to this activity instance rather
        // than to the destroyed one.
        readerDataHolder.setReaderDataHolderDelegate(this);
        documentPagesCount = readerDataHolder.getDocumentPagesCount();
        // Right-to-left reading turns on the index mirroring used for the strip, bookmarks and the
        // saved page.
        readingInverted = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT;
        // The shared ThumbnailManager loads missing thumbnails through getThumbnailBitmap of this
        // activity.
        ThumbnailManager.getInstance().setThumbnailManagerDelegate(this);

        // The viewer fragment is not retained: after a rotation the fragment manager makes it again.
        if (fragmentManager.findFragmentByTag(READER_VIEW_CONTROLLER_TAG) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.reader_view_container, new ReaderViewController(), READER_VIEW_CONTROLLER_TAG).commit();
        }

        readerEventsManager = new ReaderEventsManager(contentId, idForPublisher);
        previewManager = PreviewManager.getPreviewManager();
        // Views are set up after the holder, since the strip reads the cover thumbnail path from
        // it; a missing SEARCH_ENABLED extra gives false.
        initViews(extras.getBoolean("SEARCH_ENABLED"));
    }

    private void initViews(boolean searchEnabled) {
        readerMenuTopBar = findViewById(R.id.reader_menu_top_bar);
        readerMenuTopBar.setSearchButtonVisible(searchEnabled);
        readerMenuTopBar.exitReaderImageView.setOnClickListener(onClickListener);
        readerMenuTopBar.homeTextView.setOnClickListener(onClickListener);
        readerMenuTopBar.previousPageImageView.setOnClickListener(onClickListener);
        readerMenuTopBar.searchImageView.setOnClickListener(onClickListener);
        readerMenuTopBar.bookmarksImageView.setOnClickListener(onClickListener);
        readerMenuTopBar.showCheminDeFerImageView.setOnClickListener(onClickListener);
        readerMenuTopBar.toggleOptionsImageView.setOnClickListener(onClickListener);

        searchLayout = findViewById(R.id.reader_search_layout);
        searchEditText = findViewById(R.id.search_edit_text);
        // The keyboard's search key searches forward; returning true marks the action as handled,
        // and other actions are left to the default handling.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchInDocument(SearchDirection.FORWARD);
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.search_previous_image_view).setOnClickListener(onClickListener);
        findViewById(R.id.search_next_image_view).setOnClickListener(onClickListener);

        cheminDeFerView = findViewById(R.id.chemin_de_fer_view);
        // The strip's seek bar follows the reading direction.
        cheminDeFerView.setSeekBarInverted(readingInverted);
        cheminDeFerView.setCoverThumbFilePath(readerDataHolder.getThumbnailPathAtIndex(0));
        cheminDeFerView.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this,
                new RecyclerItemClickListener.OnRecycledItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The strip runs backwards with the reading, so its positions are the
                        // reader's page indexes.
                        jumpToPage(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                }));

        pageJoystickView = findViewById(R.id.page_joystick_view);
        // Shown only while the joystick option is on and the page is larger than the screen.
        pageJoystickView.setVisibility(View.GONE);

        bookmarksMenuView = findViewById(R.id.bookmarks_menu_view);
        bookmarksMenuView.setBookmarkItemClickListener(new RecyclerItemClickListener.OnRecycledItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Rows show this issue's bookmarks in the bookmarks manager's order, newest first.
                Bookmark bookmark = BookmarksManager.getBookmarksManager().getBookmarksListForContentId(contentId).get(position);
                bookmarksMenuView.setVisibility(View.GONE);
                // Bookmarks hold document pages, mirrored into reader indexes: in a 10-page
                // right-to-left issue, bookmark page 2 is reader index 7.
                jumpToPage(mirrorPageIndex(bookmark.pageNumber));
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The viewer fragment has its view from onStart on.
        readerViewController = (ReaderViewController) getSupportFragmentManager().findFragmentByTag(READER_VIEW_CONTROLLER_TAG);
        // The viewer reports taps, motion and page changes to this activity from here on.
        readerViewController.setDocumentReaderViewCallback(this);
        // The strip is built once the viewer is bound, and built again whenever single page mode
        // is toggled.
        setUpCheminDeFer();

        bookmarksMenuViewController = new BookmarksMenuViewController(bookmarksMenuView);
        bookmarksMenuViewController.setIdForPublisher(idForPublisher);
        // The bookmarks panel is wired here, once the viewer fragment is available.
        bookmarksMenuViewController.configureBookmarksManager();

        BuyIssuePopup buyIssuePopup = (BuyIssuePopup) getSupportFragmentManager().findFragmentByTag(GenericConst.BUY_POPUP_FRAGMENT_TAG);
        // A buy popup restored after recreation gets its callback pointed at this new activity
        // instance.
        if (buyIssuePopup != null) {
            buyIssuePopup.setBuyIssuePopupCallback(this);
        }

        // A new reader opens at START_PAGE, else where the issue was left; a recreated one keeps
        // the page the viewer restored.
        int pageIndex;
        if (savedInstanceState == null) {
            // The saved page is a document index, 0 by default, and START_PAGE overrides it: saved
            // page 3 of a 10-page right-to-left issue opens at reader index 6.
            int lastReadPage = PreferenceManager.getDefaultSharedPreferences(this).getInt(getPageNumberPreferenceName(), 0);
            pageIndex = mirrorPageIndex(getIntent().getIntExtra("START_PAGE", lastReadPage));
        } else {
            pageIndex = readerViewController.getCurrentPageIndex();
        }
        // goToPage also hands the document's link settings to the viewer. When that page is
        // displayed already nothing moves, so it is set up here.
        if (!readerViewController.goToPage(pageIndex)) {
            onPageDisplayed(readerViewController.convertRealIndexToDocIndex(readerViewController.getCurrentPageIndex()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BuyIssuePopup buyIssuePopup = (BuyIssuePopup) getSupportFragmentManager().findFragmentByTag(GenericConst.BUY_POPUP_FRAGMENT_TAG);
        // A popup already showing means the preview has ended, so the timer is not started again;
        // otherwise it starts on every resume.
        if (isPreview && (buyIssuePopup == null || !buyIssuePopup.isPopupShowing())) {
            previewManager.setPreviewManagerCallback(this);
            previewManager.startPreviewForContentId(contentId, previewPeriod);
        }
    }

    @Override
    protected void onPause() {
        if (isPreview) {
            // Paired with the start in onResume, so the preview timer is paused whenever the
            // reader leaves the foreground.
            previewManager.pausePreview();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistered on every destroy, matching the registration made in both branches of
        // onCreate.
        EventBus.getDefault().unregister(this);
        // Only a finishing reader releases data; on rotation the retained holder keeps the
        // document open for the next instance.
        if (isFinishing()) {
            readerEventsManager.tagMovedOffPages();
            // Page rendering stops before the document is closed in the background.
            readerViewController.destroyReaderLayout();
            readerDataHolder.destroyData();
            // The document is then closed by performNonCancellableOperation, run through the
            // holder.
            readerDataHolder.launchNonCancellableOperation();
            ThumbnailManager.getInstance().clearCache();
        }
        // Destroyed on every destroy, rotation included; the next instance creates its own in
        // onCreate.
        readerEventsManager.destroyEventsManager();
        super.onDestroy();
    }

    /**
     * Closes the document once the reader is finished. PDFCore's methods are synchronized, so this
     * waits for a page still being drawn.
     */
    @Override
    public void performNonCancellableOperation() {
        PDFCore core = readerDataHolder.getMuPDFCore();
        // Nothing is closed when the holder has no core.
        if (core != null) {
            core.onDestroy();
        }
    }

    /**
     * Thumbnails are cached by their file path.
     */
    @Override
    public Bitmap getThumbnailBitmap(String cacheKey) {
        // BitmapFactory returns null when the file is missing or cannot be decoded, such as a page
        // whose thumbnail has not been written yet.
        return BitmapFactory.decodeFile(cacheKey);
    }

    /**
     * Runs on the extracting thread: the thumbnail is written to the issue's thumbnail cache
     * before the next page is extracted.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onThumbnailExtracted(final ThumbnailExtractedEvent event) {
        String path = readerDataHolder.getThumbnailPathAtIndex(event.getPageIndex());
        try (FileOutputStream outputStream = new FileOutputStream(path)) {
            // JPEG at quality 90; a failed write is only logged, and the bitmap is still cached in
            // memory and shown.
            event.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The memory cache uses the file path as key, the same key getThumbnailBitmap decodes
        // from.
        ThumbnailManager.getInstance().addBitmapToMemoryCache(path, event.getBitmap());
        // Views may only be touched on the UI thread, while this handler runs in the background.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showExtractedThumbnail(event.getPageIndex(), event.getBitmap());
            }
        });
    }

    private void showExtractedThumbnail(int pageIndex, Bitmap bitmap) {
        // A strip item still waiting for this thumbnail gets it directly.
        PDFPreviewView previewView = cheminDeFerView.getPDFPreviewViewAtIndex(mirrorPageIndex(pageIndex));
        if (previewView != null) {
            previewView.getImageView().setImageBitmap(bitmap);
            previewView.hideLoader();
        }
        // The cover path is set again once page 0 exists, since initViews may have set it before
        // the file was written.
        if (pageIndex == 0) {
            cheminDeFerView.setCoverThumbFilePath(readerDataHolder.getThumbnailPathAtIndex(0));
        }
        // The joystick image is rebuilt only when the extracted page belongs to the displayed
        // view, such as either page of a double-page view.
        if (readerDataHolder.convertViewIndexToPageIndex(displayedViewIndex).contains(pageIndex)) {
            pageJoystickView.setThumbBitmap(ThumbnailManager.getInstance().getConstructedThumbForPage(displayedViewIndex));
        }
    }

    private void setUpCheminDeFer() {
        List<String> thumbsPaths = new ArrayList<>();
        // One path per document page in document order; the adapter receives the reading direction
        // separately.
        for (int i = 0; i < documentPagesCount; i++) {
            thumbsPaths.add(readerDataHolder.getThumbnailPathAtIndex(i));
        }
        // Without an open core the strip is laid out as single pages.
        boolean doublePagesDisplayed = readerDataHolder.getMuPDFCore() != null && readerDataHolder.getNumberOfDisplayedPages() == 2;
        pdfPreviewPagerAdapter = new PDFPreviewPagerAdapter(this, thumbsPaths, readingInverted, doublePagesDisplayed);
        cheminDeFerView.recyclerView.setAdapter(pdfPreviewPagerAdapter);
    }

    // Pages =========================================================================================

    @Override
    public void onMoveToPageAtIndex(int i) {
        onPageDisplayed(i);
    }

    @Override
    public void onMovedOffPageAtIndex(int i) {
        // Leaving a page pauses its media, clears its enrichment and tags the time spent on it.
        readerViewController.pauseMediaInCurrentPage();
        readerViewController.clearEnrichmentInCurrentPage();
        readerEventsManager.tagMovedOffPages();
    }

    private void onPageDisplayed(int viewIndex) {
        displayedViewIndex = viewIndex;
        // Enrichment is placed using the document pages of the displayed view.
        readerViewController.fillSelectedPageWithEnrichment(readerDataHolder.convertViewIndexToPageIndex(viewIndex));

        List<Integer> documentPages = readerDataHolder.getPageIndexForViewIndex(viewIndex);
        // Entries of -1 stand for no document page and are removed before timing and thumbnail
        // selection.
        documentPages.remove(Integer.valueOf(-1));
        readerEventsManager.startCountingTimeForPages(documentPages);
        pdfPreviewPagerAdapter.setSelectedThumbAtIndexes(documentPages);
        // Reader index, mirrored before saving: reader index 0 of a 10-page right-to-left issue is
        // saved as document page 9.
        int pageIndex = readerViewController.getCurrentPageIndex();
        cheminDeFerView.centerCheminDeFerAtPosition(pageIndex, CHEMIN_DE_FER_OFFSET_RATIO);
        pageJoystickView.setThumbBitmap(ThumbnailManager.getInstance().getConstructedThumbForPage(viewIndex));
        // The previous page button follows the holder's page stack.
        readerMenuTopBar.setPreviousPageImageViewShown(readerDataHolder.doPreviousPageButtonShouldBeDisplayed());

        // The page is kept as a document page, as bookmarks are.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(getPageNumberPreferenceName(), mirrorPageIndex(pageIndex)).apply();

        // Keywords are highlighted only when both search extras were given and a displayed
        // document page is one of the result pages.
        if (searchKeywords != null && searchResultPages != null && !Collections.disjoint(searchResultPages, documentPages)) {
            readerViewController.searchKeywordListInDisplayedPage(searchKeywords, this);
        }
    }

    /**
     * Goes to a page on the user's request, keeping the page left for the previous page button.
     */
    private void jumpToPage(int pageIndex) {
        // The current page is pushed before moving so goBackToPreviousPage can return to it.
        readerDataHolder.pushPageIndexToStack(readerViewController.getCurrentPageIndex());
        readerViewController.goToPage(pageIndex);
        readerMenuTopBar.setPreviousPageImageViewShown(readerDataHolder.doPreviousPageButtonShouldBeDisplayed());
    }

    private void goBackToPreviousPage() {
        // An empty stack gives -1 and nothing moves, but the button state is still refreshed.
        int pageIndex = readerDataHolder.popLastPageIndexFromStack();
        if (pageIndex != -1) {
            readerViewController.goToPage(pageIndex);
        }
        readerMenuTopBar.setPreviousPageImageViewShown(readerDataHolder.doPreviousPageButtonShouldBeDisplayed());
    }

    /**
     * Turns a document page index into a reader page index and back: the reader's pages run
     * backwards when reading right to left.
     */
    private int mirrorPageIndex(int pageIndex) {
        // Applying it twice gives back the original index: in a 12-page right-to-left issue, 0 and
        // 11 swap, and 3 and 8.
        return readingInverted ? documentPagesCount - pageIndex - 1 : pageIndex;
    }

    private String getPageNumberPreferenceName() {
        // One preference per issue, its key formed from the contentId.
        return getString(R.string.page_number_preference_name, contentId);
    }

    private static boolean isTrue(String value) {
        // "1" or "true" in any case count as true; null and any other value give false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    // Document view =================================================================================

    @Override
    public void onTapMainDocArea() {
        // Each tap on the page flips the top bar between shown and hidden.
        setMenusShown(readerMenuTopBar.getVisibility() != View.VISIBLE);
    }

    @Override
    public void onDocMotion() {
        // Any drag or zoom hides the menus, but only when they are shown.
        if (readerMenuTopBar.getVisibility() == View.VISIBLE) {
            setMenusShown(false);
        }
    }

    @Override
    public void onVisibleRectangleMotion(RectF rectF, float scale, float totalZoom) {
        pageJoystickView.drawVisibleRectangleOnJoystick(rectF);
        // The joystick is shown only while zoomed beyond the page's fitted size.
        pageJoystickView.setJoystickIsShown(totalZoom > 1f);
    }

    /**
     * The top bar comes and goes with taps on the page; the panels opened from it close with it.
     */
    private void setMenusShown(boolean shown) {
        readerMenuTopBar.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) {
            cheminDeFerView.setVisibility(View.GONE);
            bookmarksMenuView.setVisibility(View.GONE);
            // The keyboard opened for the bookmarks panel is closed with it.
            Utils.hideKeyboardFromView(this, bookmarksMenuView);
        }
    }

    private void togglePanel(View panel) {
        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Both exit controls finish the activity, which then releases the document in
                // onDestroy.
                case R.id.exit_reader_image_view:
                case R.id.home_text_view:
                    finish();
                    break;
                case R.id.previous_page_image_view:
                    goBackToPreviousPage();
                    break;
                case R.id.search_image_view:
                    toggleSearch();
                    break;
                case R.id.bookmarks_image_view:
                    togglePanel(bookmarksMenuView);
                    break;
                case R.id.show_chemin_de_fer_image_view:
                    togglePanel(cheminDeFerView);
                    break;
                case R.id.toggle_options_image_view:
                    showOptionsMenu(view);
                    break;
                case R.id.search_previous_image_view:
                    searchInDocument(SearchDirection.BACKWARD);
                    break;
                case R.id.search_next_image_view:
                    searchInDocument(SearchDirection.FORWARD);
                    break;
                default:
                    break;
            }
        }
    };

    // Options =======================================================================================

    private void showOptionsMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        Menu menu = popupMenu.getMenu();
        // Single page mode is a landscape option; portrait always shows one page.
        if (readerViewController.isSinglePageModeAvailable()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            menu.add(Menu.NONE, OPTION_SINGLE_PAGE, Menu.NONE, R.string.reader_single_page_mode)
                    .setCheckable(true).setChecked(readerViewController.isSinglePageInLandscapeActivated());
        }
        menu.add(Menu.NONE, OPTION_NIGHT_MODE, Menu.NONE, R.string.reader_night_mode)
                .setCheckable(true).setChecked(readerViewController.isNightModeActivated());
        menu.add(Menu.NONE, OPTION_JOYSTICK, Menu.NONE, R.string.reader_joystick)
                .setCheckable(true).setChecked(readerViewController.isJoystickActivated());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The popup does not flip check marks itself, so the new state is the opposite of
                // the one shown.
                boolean activated = !item.isChecked();
                switch (item.getItemId()) {
                    case OPTION_SINGLE_PAGE:
                        readerViewController.toggleSinglePageMode(true, activated);
                        // The strip is rebuilt because its single or double page layout follows
                        // the mode.
                        setUpCheminDeFer();
                        break;
                    case OPTION_NIGHT_MODE:
                        readerViewController.setNightModeActivated(activated);
                        break;
                    case OPTION_JOYSTICK:
                        readerViewController.setJoystickActivated(activated);
                        if (!activated) {
                            // The joystick is hidden at once when the option is turned off, even
                            // while zoomed.
                            pageJoystickView.setJoystickIsShown(false);
                        }
                        break;
                    default:
                        break;
                }
                // Options are tagged after every choice with the viewer's current state.
                readerEventsManager.tagReaderOptions(readerViewController.isSinglePageInLandscapeActivated(),
                        readerViewController.isNightModeActivated());
                return true;
            }
        });
        popupMenu.show();
    }

    // Search ========================================================================================

    private void toggleSearch() {
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
            Utils.hideKeyboardFromView(this, searchEditText);
            // Cleared so that searching the same word after reopening starts again from the
            // displayed page.
            lastSearchKeyword = null;
            // A whole-document search still running is cancelled and its highlights removed.
            readerViewController.cancelEntireDocumentSearchIfRunning();
            readerViewController.clearDisplayedSearchHighlights();
        } else {
            searchLayout.setVisibility(View.VISIBLE);
            searchEditText.requestFocus();
        }
    }

    /**
     * A new keyword is searched from the displayed page on; the same keyword again moves to its
     * next or previous hit.
     */
    private void searchInDocument(SearchDirection searchDirection) {
        String keyword = searchEditText.getText().toString().trim();
        if (keyword.isEmpty()) {
            return;
        }
        // Searching "tax" forward first runs with NONE from the displayed page; "tax" again moves
        // to the next hit, and typing "vat" starts over with NONE.
        if (!keyword.equals(lastSearchKeyword)) {
            lastSearchKeyword = keyword;
            searchDirection = SearchDirection.NONE;
            readerEventsManager.tagSearchKeyword(keyword);
        }
        Utils.hideKeyboardFromView(this, searchEditText);
        // The result comes back through onTextFound or onTextNotFound.
        readerViewController.searchKeywordInEntireDocumentInDirection(keyword, searchDirection, this);
    }

    @Override
    public void onTextFound() {
        readerViewController.showHighlightView();
    }

    @Override
    public void onTextNotFound() {
        Toast.makeText(this, R.string.no_result_found, Toast.LENGTH_SHORT).show();
    }

    // Preview =======================================================================================

    @Override
    public void onPreviewPeriodHasFinished() {
        // The popup shows the ISSUE_PRICE extra, which is null when the intent has none.
        BuyIssuePopup buyIssuePopup = BuyIssuePopup.newInstance(issuePrice);
        buyIssuePopup.setBuyIssuePopupCallback(this);
        buyIssuePopup.show(getSupportFragmentManager(), GenericConst.BUY_POPUP_FRAGMENT_TAG);
    }

    @Override
    public void onBuyIssueButtonClicked() {
        // The purchase is requested over the event bus with this issue's contentId, while the
        // reader stays open.
        EventBus.getDefault().post(new PurchaseIssueEvent(contentId));
    }

    /**
     * The preview is over, so the reader closes with the popup.
     */
    @Override
    public void onDialogDismissed() {
        finish();
    }
}
