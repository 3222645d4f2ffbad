/*
 * Before each test, the app is launched to the home screen. A test then simulates leaving and
 * coming back by pausing and stopping the activity, advancing the main looper's clock, and
 * restarting it. Counts of the fake backend's recorded calls show whether the data was fetched
 * again. Both tests share one activity controller, set up in startApp.
 */
package com.pelrilin.kabibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvarex.utils.GenericFileUtils;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Coming back to the app reloads its data, at most once per refreshDataFrequencyInSeconds (300). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRefreshTest {

    @Rule
    public final Phone.Backend backend = new Phone.Backend();

    /**
     * Controller of the launched activity, shared by startApp and the tests so they drive one
     * activity through its lifecycle.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void startApp() throws Exception {
        app = Phone.launch();
        Phone.waitFor(() -> Phone.homeScreenShown(app.get()), 30_000);
    }

    /** The user leaves the app for that long, then comes back to it. */
    private void leaveAndComeBackAfter(Duration away) {
        app.pause().stop();
        // Advances the main looper's clock by the given duration, so time checks made on return
        // see that much time passed.
        shadowOf(Looper.getMainLooper()).idleFor(away);
        app.restart().resume();
    }

    @Test
    public void comingBackWithinTheRefreshPeriodDoesNotRefetchAndAfterItDoes() {
        // Baseline count after the start, which already fetched once.
        int fetches = backend.calls("fetchApplicationData").size();

        // 60 s is under the 300 s period, so no new fetch is expected.
        leaveAndComeBackAfter(Duration.ofSeconds(60));
        // The test checks that a call is absent, so it waits 2 seconds of wall time before
        // comparing the counts.
        long settled = System.currentTimeMillis() + 2_000;
        Phone.waitFor(() -> System.currentTimeMillis() > settled, 10_000);
        assertEquals(fetches, backend.calls("fetchApplicationData").size());

        // Another 300 s away reaches the period, so exactly one more fetch is expected.
        leaveAndComeBackAfter(Duration.ofSeconds(300));
        Phone.waitFor(() -> backend.calls("fetchApplicationData").size() == fetches + 1, 10_000);
    }

    @Test
    public void anIssueUpdatedOnTheServerIsFetchedAgain() {
        // Sets the server's timestamp for mag-203 one millisecond above the stored one.
        backend.setIssueTimestamp("mag-203", 1709280000001L);

        // 301 s passes the 300 s period, so the data reload runs and the content update check goes
        // out.
        leaveAndComeBackAfter(Duration.ofSeconds(301));
        Phone.waitFor(() -> GenericMagDataHolder.getSharedInstance().getIssueByContentId("mag-203").issueTimestamp == 1709280000001L, 10_000);
        // The update check sends the client's current version, the old timestamp.
        assertTrue(backend.calls("checkContentUpdate").get(0).get("contentTs").contains("1709280000000"));
        // The issue list kept for the next start holds the new version
        Phone.waitFor(() -> GenericFileUtils.readEncryptedFileFromInternalStorage(app.get(), "content_list").contains("1709280000001"), 10_000);
    }
}
