package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.GenericConst;
import com.melvarex.viewer.core.DocumentReaderView;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.backend.BackendServer;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Reading an issue downloaded from the server: pages, thumbnails, bookmarks, and the timed preview. */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = Phone.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void ownedIssueTurnsPagesJumpsFromThumbnailAndBookmarks() {
        ReaderActivity reader = downloadAndRead("Kabibi Magazine No. 201", R.id.main_action_button);
        View pages = reader.findViewById(R.id.reader_view_container);
        Phone.waitFor(() -> shownPage(reader) == 0, 5_000);

        // A tap near the right edge turns the page.
        tapAt(pages, pages.getWidth() - 5, pages.getHeight() / 2f);
        Phone.waitFor(() -> shownPage(reader) == 1, 5_000);

        // A tap in the middle shows the menu; the strip of thumbnails takes to page 4.
        tapAt(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
        Phone.waitFor(() -> reader.findViewById(R.id.reader_menu_top_bar).isShown(), 5_000);
        Phone.tap(reader.findViewById(R.id.show_chemin_de_fer_image_view));
        RecyclerView strip = reader.findViewById(R.id.recycler_view);
        View fourthThumbnail = Phone.waitFor(() -> strip.getLayoutManager().findViewByPosition(3), 5_000);
        assertEquals("4", ((TextView) fourthThumbnail.findViewById(R.id.preview_page_number)).getText().toString());
        Phone.tap(fourthThumbnail);
        Phone.waitFor(() -> shownPage(reader) == 3, 5_000);

        Phone.tap(reader.findViewById(R.id.bookmarks_image_view));
        ((EditText) reader.findViewById(R.id.bookmark_edit_text)).setText("Crosswords");
        Phone.tap(reader.findViewById(R.id.add_bookmark_button));
        assertEquals("[Crosswords, Page 4]", shownTexts(reader.findViewById(R.id.bookmarks_recycler_view)).toString());
    }

    @Test
    public void unownedIssuePreviewEndsInBuyPopup() {
        ReaderActivity reader = downloadAndRead("Special No. 12: The Sea", R.id.preview_button);
        Phone.waitFor(() -> shownPage(reader) == 0, 5_000);
        assertNull(reader.getSupportFragmentManager().findFragmentByTag(GenericConst.BUY_POPUP_FRAGMENT_TAG));

        // The issue's preview lasts 30 seconds.
        BuyIssuePopup popup = Phone.waitFor(() -> (BuyIssuePopup) reader.getSupportFragmentManager()
                .findFragmentByTag(GenericConst.BUY_POPUP_FRAGMENT_TAG), 30_000);
        assertTrue(popup.isPopupShowing());
        assertEquals("Buy", ((TextView) popup.getDialog().findViewById(R.id.buy_issue_button)).getText().toString());
    }

    /**
     * From the home screen: opens the issue's details, downloads it with the given button, then
     * taps that button again to read it, accepting the preview's notice if one shows.
     */
    private static ReaderActivity downloadAndRead(String issueName, int buttonId) {
        MainActivity main = Phone.launchToHomeScreen();
        Phone.tap(findText(main.getWindow().getDecorView(), issueName));
        Intent detailsIntent = Phone.waitFor(() -> shadowOf(main).getNextStartedActivity(), 5_000);
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, detailsIntent).setup().get();
        Phone.tap(details.findViewById(buttonId));
        String contentId = detailsIntent.getStringExtra("contentId");
        Phone.waitFor(() -> LocalStorageManager.getLocalStorageManagerSharedInstance()
                .isIssueOnStorage(GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId)), 20_000);
        Phone.tap(details.findViewById(buttonId));
        Intent readerIntent = Phone.waitFor(() -> {
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                Phone.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
            }
            return shadowOf(details).getNextStartedActivity();
        }, 10_000);
        assertEquals(ReaderActivity.class.getName(), readerIntent.getComponent().getClassName());
        return Robolectric.buildActivity(ReaderActivity.class, readerIntent).setup().get();
    }

    /** The page index shown by the reader, -1 before a page shows. */
    private static int shownPage(ReaderActivity reader) {
        ViewGroup container = reader.findViewById(R.id.reader_view_container);
        if (container.getChildCount() == 0 || ((DocumentReaderView) container.getChildAt(0)).getDisplayedPage() == null) {
            return -1;
        }
        return ((DocumentReaderView) container.getChildAt(0)).getDisplayedPage().getPageView().getPage();
    }

    /** A finger's tap at (x, y) of a view. */
    private static void tapAt(View view, float x, float y) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        x += location[0];
        y += location[1];
        View root = view.getRootView();
        long downTime = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        Phone.collectShownTexts(view, texts);
        return texts;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
