/*
 * Downloads an issue together with its enrichments through Reading.downloadAndRead. Each
 * enrichment's view is then found on the shown page by the tag equal to its id. The test follows
 * the button from index 0 to index 2, checks that all four enrichments there show, and double-taps
 * two of them. For each, it checks which full-screen activity starts and what that activity shows.
 * Started activities are caught from the reader's shadow and built by hand with Robolectric.
 */
package com.melvarex.reader;

import static com.melvarex.reader.Reading.doubleTap;
import static com.melvarex.reader.Reading.downloadAndRead;
import static com.melvarex.reader.Reading.shownPage;
import static com.melvarex.reader.Reading.shownPageLayout;
import static com.melvarex.reader.Reading.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.fullscreen.FullScreenDiapoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenWebMediaActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The enrichments of an issue downloaded with its enrichment part (stubs/backend/data/enrichment/hs-11):
 * a button on page 1 going to page 3, where a slideshow, a video, a web player and an HTML page sit.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderEnrichmentsTest {

    /**
     * Fake backend; its baseUrl prefixes the URL the full-screen web view is expected to load.
     */
    @Rule
    public final Phone.Backend backend = new Phone.Backend();

    @Test
    public void enrichmentsShowOnTheirPagesAndOpenFullScreen() {
        ReaderActivity reader = downloadAndRead("Special No. 11: Mountains", R.id.main_action_button);
        // Yields null until index 0 shows and the button is visible, so the wait keeps polling.
        View button = Phone.waitFor(() -> shownPage(reader) == 0 ? shownEnrichment(reader, "button-shepherds") : null, 5_000);

        Phone.tap(button);
        // The button takes the reader to index 2, the page holding the other four enrichments.
        Phone.waitFor(() -> shownPage(reader) == 2, 5_000);
        View slideshow = Phone.waitFor(() -> shownEnrichment(reader, "slideshow-pastures"), 5_000);
        for (String id : new String[] {"video-interview", "web-trailer", "html-map"}) {
            assertTrue(id, shownEnrichment(reader, id) != null);
        }
        // The slideshow's caption is visible inline, before any full-screen view opens.
        assertTrue(shownTexts(slideshow).contains("The flock in June"));

        doubleTap(slideshow);
        Activity fullScreenSlideshow = startedActivity(reader, FullScreenDiapoActivity.class);
        assertTrue(shownTexts(fullScreenSlideshow.getWindow().getDecorView()).contains("The flock in June"));

        doubleTap(shownEnrichment(reader, "web-trailer"));
        Activity fullScreenWeb = startedActivity(reader, FullScreenWebMediaActivity.class);
        WebView webView = (WebView) ((ViewGroup) fullScreenWeb.findViewById(android.R.id.content)).getChildAt(0);
        // The full-screen web view loads the enrichment's page path joined to the backend's base
        // URL.
        assertEquals(backend.baseUrl() + "pages/flock-on-the-move.html", shadowOf(webView).getLastLoadedUrl());
    }

    /** The view of that enrichment on the shown page, when it shows. */
    private static View shownEnrichment(ReaderActivity reader, String enrichmentId) {
        // Looks only in the left enrichment layout of the shown page.
        EnrichmentLayout layout = shownPageLayout(reader).getLeftEnrichmentLayout();
        View view = layout.findViewWithTag(enrichmentId);
        // A view that exists but is hidden counts as absent, so callers waiting on it keep
        // polling.
        return view != null && view.isShown() ? view : null;
    }

    private static Activity startedActivity(ReaderActivity reader, Class<? extends Activity> activityClass) {
        // Polls until the reader has started an activity; each call to getNextStartedActivity
        // takes the next recorded start.
        Intent intent = Phone.waitFor(() -> shadowOf(reader).getNextStartedActivity(), 5_000);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        // Builds the activity from the captured intent and runs setup, so that its views exist for
        // the checks.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }
}
