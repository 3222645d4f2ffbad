/*
 * Stores bookmarks the way the reader does, opens the bookmarks view from the more menu, and
 * checks its rows, the reader launch from a bookmark and deletion. Bookmarks go through
 * BookmarksManager into the encrypted bookmarks file, which the tests read back to see it emptied.
 * openBookmarks returns the view of the fragment inside the bookmarks_fragment dialog once it
 * shows the expected number of rows.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.DownloadManagerTest;
import com.melvarex.model.Bookmark;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.views.bookmarks.BookmarksView;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The bookmarks view, opened from the "more" list: the pages bookmarked in the reader, by issue. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksFragmentTest {

    @Rule
    public final Phone.Backend backend = new Phone.Backend();

    @Test
    public void aBookmarkedPageShowsUnderItsIssueOpensTheReaderAndCanBeRemoved() {
        MainActivity activity = Phone.launchToHomeScreen();
        // Downloaded first, since a bookmark of an issue not stored on the phone is dropped when
        // the view opens, as the second test shows.
        DownloadManagerTest.download(activity, "Kabibi Magazine No. 201");
        // Page index 2 is zero-based: the row shows Page 3, and the reader starts with START_PAGE
        // 2.
        bookmarkAsTheReaderDoes(activity, "mag-201", "Roof gardens", 2);

        BookmarksView bookmarksView = openBookmarks(activity, 2);
        // Row 0 is the issue's header with its name, row 1 the bookmark with its label and page.
        assertEquals(List.of("Kabibi Magazine No. 201"), rowTexts(bookmarksView, 0));
        assertEquals(List.of("Roof gardens", "Page 3"), rowTexts(bookmarksView, 1));

        Phone.tap(bookmarksView.getChildAt(1));
        Intent reader = Phone.waitFor(() -> shadowOf(activity).getNextStartedActivity(), 10_000);
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("mag-201", reader.getStringExtra("contentId"));
        assertEquals(2, reader.getIntExtra("START_PAGE", -1));

        Phone.tap(bookmarksView.getChildAt(1).findViewById(R.id.delete_bookmark_image_view));
        // Deleting the only bookmark also removes its header, leaving no rows.
        Phone.waitFor(() -> bookmarksView.getChildCount() == 0, 5_000);
        // The saved file becomes an empty JSON array once the deletion is written.
        Phone.waitFor(() -> "[]".equals(GenericFileUtils.readEncryptedFileFromInternalStorage(activity, "bookmarks")), 5_000);
    }

    @Test
    public void withNoBookmarkOfAStoredIssueTheViewIsEmpty() {
        MainActivity activity = Phone.launchToHomeScreen();
        // A bookmark of an issue no longer on the phone is dropped when the view opens.
        bookmarkAsTheReaderDoes(activity, "mag-202", "Gone", 1);

        BookmarksView bookmarksView = openBookmarks(activity, 0);
        // Checked on the adapter too, not only the child count that openBookmarks waited for.
        assertEquals(0, bookmarksView.getAdapter().getItemCount());
        Phone.waitFor(() -> "[]".equals(GenericFileUtils.readEncryptedFileFromInternalStorage(activity, "bookmarks")), 5_000);
    }

    /** As BookmarksMenuViewController does when the reader's add button is tapped. */
    private static void bookmarkAsTheReaderDoes(MainActivity activity, String contentId, String label, int pageIndex) {
        BookmarksManager bookmarksManager = BookmarksManager.getBookmarksManager();
        bookmarksManager.addBookmark(new Bookmark(contentId, label, pageIndex));
        bookmarksManager.saveBookmarksData(activity);
    }

    /** Taps "more", then its bookmarks entry; the view once it shows that many rows. */
    private static BookmarksView openBookmarks(MainActivity activity, int rowCount) {
        Phone.tap(activity.findViewById(R.id.action_more));
        RecyclerView menu = Phone.waitFor(() -> activity.findViewById(R.id.menu_list), 5_000);
        View entry = Phone.waitFor(() -> {
            for (int i = 0; i < menu.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                Phone.collectShownTexts(menu.getChildAt(i), texts);
                // Menu rows are matched on their first shown text, ignoring case, as the menu may
                // show labels in capitals.
                if (!texts.isEmpty() && texts.get(0).equalsIgnoreCase(activity.getString(R.string.bookmarks))) {
                    return menu.getChildAt(i);
                }
            }
            return null;
        }, 5_000);
        Phone.tap(entry);
        return Phone.waitFor(() -> {
            FullscreenFragment dialog = (FullscreenFragment) activity.getSupportFragmentManager().findFragmentByTag("bookmarks_fragment");
            // The bookmarks fragment sits in the dialog's child fragment manager, inside
            // content_layout.
            Fragment bookmarks = dialog == null ? null : dialog.getChildFragmentManager().findFragmentById(R.id.content_layout);
            View view = bookmarks == null ? null : bookmarks.getView();
            // Null makes waitFor keep polling until the view is attached, shown and has exactly
            // rowCount children; a rowCount of 0 waits for an empty grid.
            return view != null && view.isShown() && ((BookmarksView) view).getChildCount() == rowCount ? (BookmarksView) view : null;
        }, 10_000);
    }

    /**
     * Texts of one child row, in the order collectShownTexts visits them.
     */
    private static List<String> rowTexts(ViewGroup list, int row) {
        List<String> texts = new ArrayList<>();
        Phone.collectShownTexts(list.getChildAt(row), texts);
        return texts;
    }
}
