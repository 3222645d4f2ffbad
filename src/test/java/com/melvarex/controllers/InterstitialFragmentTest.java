/*
 * Launches the app against the test backend and watches for the interstitial fragment. One test
 * waits for the image ad, checks the ad id sent in the first fetch request and that the image is
 * loaded, then closes the ad. The other edits the backend's ad data so the ad's delivery has
 * ended, then checks that the interstitial never appears. Both find the ad through
 * interstitialView, which looks the fragment up by its tag on each poll.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad server's interstitial, shown once the app has started. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialFragmentTest {

    /**
     * Passed to server.changeData as the folder that holds the edited copy of the ad data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    @Test
    public void imageAdShowsAtFirstStartAndClosesWithItsButton() throws Exception {
        // Watched from the start: the ad shows for its duration (5 s) once it is ready.
        MainActivity activity = Phone.launch().get();

        View ad = Phone.waitFor(() -> interstitialView(activity), 30_000);
        assertEquals("interstitial-home", server.calls("fetchAd").get(0).get("fcadId"));
        ImageView image = ad.findViewById(R.id.image_background);
        assertTrue(image.isShown());
        assertNotNull(image.getDrawable());

        Phone.tap(ad.findViewById(R.id.close_button));
        // Checked straight after the tap with no wait, so this passes only if the close button
        // removes the fragment at once.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("interstitial_fragment"));
    }

    @Test
    public void adPastItsEndDateIsNotShown() throws Exception {
        server.changeData(folder.getRoot(), "ad.json", "\"deliverContent\": \"0\"",
                "\"deliverContent\": \"0\", \"deliverEndDate\": \"2024-03-31\"");
        MainActivity activity = Phone.launch().get();

        // Watched from the start for as long as the ad would take to come and show.
        boolean[] shown = new boolean[1];
        // Each poll ORs the result into shown[0], so an ad seen at any poll is remembered. The
        // first wait ends once the ad has been fetched, or has already shown.
        Phone.waitFor(() -> (shown[0] |= interstitialView(activity) != null) || !server.calls("fetchAd").isEmpty(), 30_000);
        long later = System.currentTimeMillis() + 2_000;
        // Then keeps polling for two seconds past that moment, within a five-second cap, so an ad
        // that shows late is still caught.
        Phone.waitFor(() -> (shown[0] |= interstitialView(activity) != null) || System.currentTimeMillis() > later, 5_000);
        assertFalse(shown[0]);
    }

    /** The ad's view once the interstitial shows it, or null. */
    private static View interstitialView(MainActivity activity) {
        Fragment interstitial = activity.getSupportFragmentManager().findFragmentByTag("interstitial_fragment");
        View view = interstitial == null || interstitial.getView() == null ? null
                : interstitial.getView().findViewById(R.id.image_background);
        // Answers the image's parent, the ad's layout, so callers can find the close button beside
        // the image.
        return view == null ? null : (View) view.getParent();
    }
}
