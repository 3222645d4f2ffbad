/*
 * Each test drives the app start against the fake backend and checks its effects. These are the
 * chain of backend calls and their arguments, the home screen texts, the download notification
 * channel, tab navigation, and the retry dialog when the server is down on first launch. A
 * fragment counts as shown only once its view exists.
 */
package com.pelrilin.kabibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melvarex.controllers.LibraryFragment;
import com.melvarex.helpers.PersistentDialog;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The start: launcher, splash, MainActivity, the data chain and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /**
     * Fake backend, stopped and restarted in the retry test.
     */
    @Rule
    public final Phone.Backend server = new Phone.Backend();

    @Test
    public void startShowsHomeScreenWithServerData() {
        MainActivity activity = Phone.launchToHomeScreen();

        // The chain: application data, then the rubrics' content ids, then their issues.
        assertEquals(1, server.calls("fetchApplicationData").size());
        // The rubric ids travel as a JSON array inside a single string argument.
        assertEquals("[\"magazine\",\"specials\"]", server.calls("fetchRubricContentInfo").get(0).get("rubricIds"));
        assertTrue(server.calls("fetchContent").get(0).get("contentIds").contains("mag-203"));
        List<String> texts = new ArrayList<>();
        Phone.collectShownTexts(activity.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Kabibi Magazine No. 203"));
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        // The download channel exists right after start, before any download.
        assertNotNull(notificationManager.getNotificationChannel(activity.getString(R.string.download_notification_channel_id)));
    }

    @Test
    public void tabOpensItsScreen() {
        MainActivity activity = Phone.launchToHomeScreen();

        activity.findViewById(R.id.action_my_editions).performClick();

        // Polls until the main container holds a LibraryFragment whose view has been created.
        Phone.waitFor(() -> shownFragment(activity) instanceof LibraryFragment, 10_000);
    }

    @Test
    public void firstLaunchWithServerDownOffersRetry() throws IOException {
        // Stopped before launch, so the first data fetch fails.
        server.stop();
        // Uses launch rather than launchToHomeScreen, because the home screen cannot show while
        // the server is down.
        MainActivity activity = Phone.launch().get();

        DialogFragment dialog = Phone.waitFor(() -> (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PersistentDialog.PERSISTENT_DIALOG_TAG), 30_000);
        AlertDialog alertDialog = (AlertDialog) dialog.getDialog();
        assertEquals(activity.getString(R.string.internet_first_launch),
                ((TextView) alertDialog.findViewById(android.R.id.message)).getText().toString());

        // The server comes back; Retry fetches the data again and the home screen shows it.
        server.start();
        // The positive button is Retry; it must fetch again now that the server is back.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> Phone.homeScreenShown(activity), 30_000);
    }

    private static Fragment shownFragment(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // Returns null while the fragment's view is not yet created, so waits on it keep polling.
        return fragment != null && fragment.getView() != null ? fragment : null;
    }
}
