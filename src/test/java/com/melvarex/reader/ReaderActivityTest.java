/*
 * Each test downloads an issue from the fake backend through the Reading helpers and opens it in
 * the reader. It then drives the reader with synthetic taps and polls until the shown page index
 * or a view reaches the expected state. Page indexes are 0-based, so page 1 of an issue is index
 * 0. The first test covers page turns, the thumbnail strip and bookmarks. The other two first
 * change the backend's data, one so that search finds a match on two pages and one so that the
 * preview is timed.
 */
package com.melvarex.reader;

import static com.melvarex.reader.Reading.downloadAndRead;
import static com.melvarex.reader.Reading.shownPage;
import static com.melvarex.reader.Reading.shownTexts;
import static com.melvarex.reader.Reading.tapAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.BookmarksManager;
import com.melvarex.model.Bookmark;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.GenericFileUtils;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Reading an issue downloaded from the server: pages, thumbnails, bookmarks, search, and the timed preview. */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    /**
     * Temporary folder where the backend writes its changed copies of data files, used by the
     * changeData calls.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fake backend serving the issues; changeData swaps a piece of text in one of its data files
     * before the download.
     */
    @Rule
    public final Phone.Backend backend = new Phone.Backend();

    @Test
    public void ownedIssueTurnsPagesJumpsFromThumbnailAndBookmarks() throws Exception {
        ReaderActivity reader = downloadAndRead("Kabibi Magazine No. 201", R.id.main_action_button);
        View pages = reader.findViewById(R.id.reader_view_container);
        // Index 0 is the issue's first page.
        Phone.waitFor(() -> shownPage(reader) == 0, 5_000);

        // A tap near the right edge turns the page.
        tapAt(pages, pages.getWidth() - 5, pages.getHeight() / 2f);
        // The tap 5 px from the right edge moves from index 0 to index 1.
        Phone.waitFor(() -> shownPage(reader) == 1, 5_000);

        // A tap in the middle shows the menu; page 2 is bookmarked.
        tapAt(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
        Phone.waitFor(() -> reader.findViewById(R.id.reader_menu_top_bar).isShown(), 5_000);
        // Bookmarks index 1, which the list later shows as "Page 2".
        addBookmark(reader, "Walking");
        // Tapping the bookmarks icon again closes the panel that addBookmark left open.
        Phone.tap(reader.findViewById(R.id.bookmarks_image_view));

        // The menu's strip of thumbnails takes to page 4.
        Phone.tap(reader.findViewById(R.id.show_chemin_de_fer_image_view));
        RecyclerView strip = reader.findViewById(R.id.recycler_view);
        // findViewByPosition returns null until the strip has laid out position 3, so the wait
        // polls until the fourth thumbnail is bound.
        View fourthThumbnail = Phone.waitFor(() -> strip.getLayoutManager().findViewByPosition(3), 5_000);
        // Thumbnail labels count from 1, so position 3 reads "4".
        assertEquals("4", ((TextView) fourthThumbnail.findViewById(R.id.preview_page_number)).getText().toString());
        Phone.tap(fourthThumbnail);
        Phone.waitFor(() -> shownPage(reader) == 3, 5_000);

        addBookmark(reader, "Crosswords");
        RecyclerView rows = reader.findViewById(R.id.bookmarks_recycler_view);
        // Each row contributes its label and its page text; "Crosswords" (index 3) comes before
        // "Walking" (index 1).
        assertEquals("[Crosswords, Page 4, Walking, Page 2]", shownTexts(rows).toString());

        // A row opens its own bookmark's page; deleting a row removes its own bookmark alone, not
        // the bookmark that another issue's reader added last.
        Phone.tap(rows.getChildAt(1));
        // Row 1 is "Walking", so its page is index 1.
        Phone.waitFor(() -> shownPage(reader) == 1, 5_000);
        // Adds a bookmark for another issue directly through the shared manager, after both rows
        // exist, so it is the most recently added bookmark overall.
        BookmarksManager.getBookmarksManager().addBookmark(new Bookmark("mag-203", "Quay at night", 2));
        Phone.tap(reader.findViewById(R.id.bookmarks_image_view));
        // Deletes row 0, the "Crosswords" bookmark.
        Phone.tap(rows.getChildAt(0).findViewById(R.id.delete_bookmark_image_view));
        // The stored bookmarks must keep "Walking" and the other issue's bookmark and lose only
        // "Crosswords", so the deletion used the row's own bookmark.
        Phone.waitFor(() -> {
            String stored = GenericFileUtils.readEncryptedFileFromInternalStorage(reader, "bookmarks");
            return stored.contains("Walking") && stored.contains("Quay at night") && !stored.contains("Crosswords");
        }, 5_000);
    }

    @Test
    public void searchGoesToTheFirstPageHoldingTheWordOrSaysNoPageHoldsIt() throws Exception {
        // Pages 3 and 4 of the issue speak of night.
        backend.changeData(folder.getRoot(), "catalogue.json", "Games: crosswords and puzzles.", "Games: puzzles for the night train.");
        ReaderActivity reader = downloadAndRead("Kabibi Magazine No. 201", R.id.main_action_button);
        View pages = reader.findViewById(R.id.reader_view_container);
        Phone.waitFor(() -> shownPage(reader) == 0, 5_000);
        tapAt(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
        Phone.waitFor(() -> reader.findViewById(R.id.reader_menu_top_bar).isShown(), 5_000);
        Phone.tap(reader.findViewById(R.id.search_image_view));

        // The query "NIGHT" is upper case while the data has "night", so this search depends on
        // case-insensitive matching.
        search(reader, "NIGHT");
        // Index 2 is page 3, the first page holding the word.
        Phone.waitFor(() -> shownPage(reader) == 2, 10_000);
        search(reader, "kingfisher");
        // ShadowToast exposes the text of the most recent toast.
        Phone.waitFor(() -> "No result found".equals(ShadowToast.getTextOfLatestToast()), 10_000);
        // A search with no result leaves the reader on the page it showed before.
        assertEquals(2, shownPage(reader));
    }

    /**
     * Submits the query through the keyboard's search action on the field, the same path a user's
     * submit takes.
     */
    private static void search(ReaderActivity reader, String word) {
        EditText field = reader.findViewById(R.id.search_edit_text);
        field.setText(word);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Opens the bookmarks panel, types the label and adds it. The panel stays open afterwards, and
     * callers rely on that by tapping the icon to close it or by reading its rows.
     */
    private static void addBookmark(ReaderActivity reader, String label) {
        Phone.tap(reader.findViewById(R.id.bookmarks_image_view));
        ((EditText) reader.findViewById(R.id.bookmark_edit_text)).setText(label);
        Phone.tap(reader.findViewById(R.id.add_bookmark_button));
    }

    @Test
    public void unownedIssuePreviewEndsInBuyPopup() throws Exception {
        // A publisher whose previews last each issue's own duration, rather than a few pages.
        backend.changeData(folder.getRoot(), "application.json", "\"previewMode\": 3", "\"previewMode\": 2");
        ReaderActivity reader = downloadAndRead("Special No. 12: The Sea", R.id.preview_button);
        Phone.waitFor(() -> shownPage(reader) == 0, 5_000);
        // No buy popup shows while the preview has only just started.
        assertNull(reader.getSupportFragmentManager().findFragmentByTag(GenericConst.BUY_POPUP_FRAGMENT_TAG));

        // The issue's preview lasts 30 seconds.
        BuyIssuePopup popup = Phone.waitFor(() -> (BuyIssuePopup) reader.getSupportFragmentManager()
                .findFragmentByTag(GenericConst.BUY_POPUP_FRAGMENT_TAG), 30_000);
        assertTrue(popup.isPopupShowing());
        // The only visible text in the popup is the buy button with the issue's price.
        assertEquals("[Buy €6.99]", shownTexts(popup.getDialog().getWindow().getDecorView()).toString());
    }
}
