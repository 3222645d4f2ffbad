/*
 * Drives the content search screen as a user would and checks both what it lists and what the
 * backend recorded for each fetchSearchContent call. Each test opens the screen from the home
 * screen's search button, enters keywords through the keyboard's search action, then waits on the
 * view tree until the asynchronous answer is on screen before asserting. Shown texts are compared
 * joined by '|', which is how the assertions match Phone.shownTexts. Opening a result shows its
 * pages in a SearchDetailsFragment, and a page can lead into the reader.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.DownloadManagerTest;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.reader.Reading;
import com.melvarex.viewer.view.ReaderPageLayout;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

/** Content search: keywords sent to the search service, results per issue, an issue's pages. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Rule
    public final Phone.Backend backend = new Phone.Backend();

    /** Taps the home screen's search button and opens the screen it starts. */
    private SearchActivity openSearch() {
        MainActivity main = Phone.launchToHomeScreen();
        main.findViewById(R.id.action_search).performClick();
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // from the shadow and built by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through its start-up lifecycle, so the views and listeners
        // exist before the test types anything.
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** Types a keyword and presses the keyboard's search key. */
    private static void search(SearchActivity activity, String keyword) {
        EditText editText = activity.findViewById(R.id.search_edit_text);
        editText.setText(keyword);
        // Goes through the editor action rather than a button, so the same path as the soft
        // keyboard's search key is exercised.
        editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Waits until the view shows the text, then answers all it shows. */
    private static String waitForText(View view, String text) {
        // The condition returns null until the text appears; the full joined text is returned so
        // callers can run further checks on everything shown.
        return Phone.waitFor(() -> Phone.shownTexts(view).contains(text) ? Phone.shownTexts(view) : null, 10_000);
    }

    private SearchDetailsFragment openResult(SearchActivity activity, int index) {
        RecyclerView results = activity.findViewById(R.id.content_search_view).findViewById(R.id.recycler_view);
        // Result index 0 sits at adapter position 1 because the list's first position is not a
        // result; the holder must already be laid out, or findViewHolderForAdapterPosition gives
        // null.
        Phone.tap(results.findViewHolderForAdapterPosition(index + 1).itemView);
        // Waits for the fragment with the "search_detail_fragment" tag and for its view, since the
        // fragment can exist before its view is created.
        return Phone.waitFor(() -> {
            SearchDetailsFragment fragment = (SearchDetailsFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("search_detail_fragment");
            return fragment != null && fragment.getView() != null ? fragment : null;
        }, 10_000);
    }

    private static View firstPage(SearchDetailsFragment details) {
        RecyclerView pages = details.getView().findViewById(R.id.search_details_content_layout).findViewById(R.id.recycler_view);
        // In the details list, position 0 holds the first found page.
        return pages.findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void keywordFoundInTwoIssuesListsBothWithTheirPages() {
        SearchActivity activity = openSearch();
        search(activity, "ocean");

        String results = waitForText(activity.findViewById(R.id.content_search_view), "2 results found");
        Map<String, String> call = backend.calls("fetchSearchContent").get(0);
        // Keywords go out as a JSON array string, the default mode is OR, and the first request
        // starts at offset 0, giving "[\"ocean\"] OR 0".
        assertEquals("[\"ocean\"] OR 0", call.get("keywords") + " " + call.get("searchMode") + " " + call.get("offset"));
        // The regex fixes the order of the results, with each page count shown before its issue:
        // Special No. 12 with 3 pages, then Kabibi Magazine No. 203 with 1 page.
        assertTrue(results, results.matches(".*3 pages\\|Special No. 12: The Sea.*1 page\\|Kabibi Magazine No. 203.*"));

        SearchDetailsFragment details = openResult(activity, 0);
        String pages = waitForText(details.getView(), "Page 4");
        // Only the pages holding the word are listed (1, 2 and 4), and the header repeats the
        // count and the keyword.
        assertTrue(pages, pages.contains("3 pages found for ocean|Page 1|Page 2|Page 4"));
        // Under its cover, within its cell
        View title = Phone.findText(details.getView(), "Page 1");
        // Checks that the page label's bottom edge fits inside its cell's height.
        assertTrue(title.getBottom() <= ((View) title.getParent()).getHeight());
    }

    @Test
    public void allKeywordsFindFewerIssuesThanAnyKeyword() {
        SearchActivity activity = openSearch();
        View screen = activity.findViewById(R.id.content_search_view);
        search(activity, "ocean");
        waitForText(screen, "2 results found");
        // The second search keeps the first keyword: the later AND request carries both "ocean"
        // and "climate".
        search(activity, "climate");
        waitForText(screen, "3 results found");

        activity.findViewById(R.id.config_image_view).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the option at position 1 of the dialog's list, which switches the mode to AND and
        // reruns the search as a third call.
        options.getListView().performItemClick(null, 1, 1);

        waitForText(screen, "2 results found");
        // Call index 2 is the rerun after the two typed searches: with AND, "ocean" and "climate"
        // together give 2 results, against 3 for the same keywords with OR.
        assertEquals("AND", backend.calls("fetchSearchContent").get(2).get("searchMode"));
        assertEquals("[\"ocean\",\"climate\"]", backend.calls("fetchSearchContent").get(2).get("keywords"));
    }

    @Test
    public void moreResultsLoadFromTheNumberAlreadyShown() {
        // With two results per page and three matches for "climate", the list needs a second
        // request, and "Special No. 11" is waited for as the sign that the second page arrived.
        backend.setSearchPageSize(2);
        SearchActivity activity = openSearch();
        search(activity, "climate");

        String results = waitForText(activity.findViewById(R.id.content_search_view), "Special No. 11");
        assertTrue(results, results.contains("3 results found"));
        assertEquals("0", backend.calls("fetchSearchContent").get(0).get("offset"));
        // The offset equals the number of results already shown: 2 after a first page of 2.
        assertEquals("2", backend.calls("fetchSearchContent").get(1).get("offset"));
        // The next page continues the same search.
        assertEquals("search-1", backend.calls("fetchSearchContent").get(1).get("searchId"));
    }

    @Test
    public void blankKeywordIsRefused() {
        SearchActivity activity = openSearch();
        // A keyword made of spaces only counts as blank.
        search(activity, "   ");
        Phone.waitFor(() -> true, 500);

        // The field keeps what was typed, the screen shows only the prompt, and no request reaches
        // the backend.
        assertEquals("   ", ((EditText) activity.findViewById(R.id.search_edit_text)).getText().toString());
        assertEquals("Enter one or more keywords", Phone.shownTexts(activity.findViewById(R.id.content_search_view)));
        assertTrue(backend.calls("fetchSearchContent").isEmpty());
    }

    @Test
    public void pageAsksForTheDownloadThenOpensTheReaderThere() {
        SearchActivity activity = openSearch();
        search(activity, "trains");
        waitForText(activity.findViewById(R.id.content_search_view), "1 results found");
        SearchDetailsFragment details = openResult(activity, 0);
        waitForText(details.getView(), "Page 3");

        // The issue is not on the device yet, so tapping a page shows the download prompt and
        // starts no activity.
        Phone.tap(firstPage(details));
        Dialog dialog = Phone.waitFor(ShadowDialog::getLatestDialog, 5_000);
        assertTrue(Phone.shownTexts(dialog.getWindow().getDecorView()).contains("Download the issue to read it"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.dismiss();

        // The details screen's main button downloads the issue (mag-201), and waitUntilStored
        // blocks until it is stored and no download is queued.
        details.getView().findViewById(R.id.main_action_button).performClick();
        DownloadManagerTest.waitUntilStored(GenericMagDataHolder.getSharedInstance().getIssueByContentId("mag-201"));
        Phone.tap(firstPage(details));
        Intent reader = Phone.waitFor(() -> shadowOf(activity).getNextStartedActivity(), 5_000);
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // START_PAGE and the single entry in search_result_pages_list carry the same page value,
        // 2, and the keywords are passed on so the reader can mark them.
        assertEquals(2, reader.getIntExtra("START_PAGE", -1));
        assertEquals(Arrays.asList("trains"), reader.getStringArrayListExtra("search_keywords"));
        assertEquals(Arrays.asList(2), reader.getIntegerArrayListExtra("search_result_pages_list"));

        // The reader opens at that page with the word's box on it.
        ReaderActivity readerActivity = Robolectric.buildActivity(ReaderActivity.class, reader).setup().get();
        Phone.waitFor(() -> {
            ReaderPageLayout page = Reading.shownPageLayout(readerActivity);
            // The search boxes are read through reflection; the wait ends once the shown page is 2
            // and holds exactly one box.
            RectF[] boxes = page == null ? null : ReflectionHelpers.getField(page.getPageView(), "mSearchBoxes");
            return boxes != null && boxes.length == 1 && page.getPageView().getPage() == 2;
        }, 10_000);
    }
}
