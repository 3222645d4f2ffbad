/*
 * Downloads issues through the details screen, as a user does, and checks what ends up on disk.
 * The tests cover a fresh download with its unpacked enrichment, resuming from a leftover "_tmp"
 * part file, a part file that is already complete, falling back to the spare URL when the main one
 * fails, and a refused download in Wi-Fi-only mode on mobile data. The download and
 * waitUntilStored helpers are public static and are also used by the search tests. The served
 * bytes are fetched straight from the issue's URL so that files on disk can be compared byte for
 * byte.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.model.Issue;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Downloading an issue from its details screen: to disk and the library, resumed, from the spare
 * URL, and not without Wi-Fi in Wi-Fi-only mode.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Title of the free issue mag-201, used to find its cover on the home screen.
     */
    private static final String FREE_ISSUE = "Kabibi Magazine No. 201";

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    @Test
    public void freeIssueDownloadsToDiskAndShowsInLibrary() throws Exception {
        MainActivity activity = Phone.launchToHomeScreen();
        // The PDF is stored as hs-11.pdf, and the enrichment archive is unpacked under
        // enrichment/.
        Issue issue = download(activity, "Special No. 11: Mountains");
        // Its PDF in place, its enrichment zip unpacked
        assertArrayEquals(fetch(issue.pdfURL), Files.readAllBytes(new File(issue.getLocalStoragePath(), "hs-11.pdf").toPath()));
        assertTrue(new File(issue.getLocalStoragePath(), "enrichment/published_v1.json").isFile());
        assertTrue(new File(issue.getLocalStoragePath(), "enrichment/map/index.html").isFile());

        Phone.tap(activity.findViewById(R.id.action_my_editions));
        List<String> texts = new ArrayList<>();
        Phone.collectShownTexts(activity.findViewById(R.id.library_view), texts);
        assertTrue(texts.contains("Special No. 11: Mountains"));
    }

    @Test
    public void stoppedDownloadResumesFromWhereItStopped() throws Exception {
        MainActivity activity = Phone.launchToHomeScreen();
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("mag-201");
        // What a stop leaves: the bytes read so far in the part's tmp file (here marked as zeros)
        byte[] kept = new byte[(int) issue.pdfSize / 2];
        File folder = new File(issue.getLocalStoragePath());
        folder.mkdirs();
        // A part file keeps the final name with "_tmp" added, in the issue's storage folder.
        Files.write(new File(folder, "mag-201.pdf_tmp").toPath(), kept);

        download(activity, FREE_ISSUE);
        byte[] pdf = Files.readAllBytes(new File(folder, "mag-201.pdf").toPath());
        byte[] served = fetch(issue.pdfURL);
        // The kept zeros stay at the start of the final file, which shows the download appended to
        // the part instead of starting over.
        assertArrayEquals(kept, Arrays.copyOf(pdf, kept.length));
        // The rest matches what the server sends from that same offset: with 500 kept bytes,
        // pdf[500..] equals served[500..].
        assertArrayEquals(Arrays.copyOfRange(served, kept.length, served.length), Arrays.copyOfRange(pdf, kept.length, pdf.length));
    }

    @Test
    public void partKeptWholeIsInstalledAndTheIssueStored() throws Exception {
        MainActivity activity = Phone.launchToHomeScreen();
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("mag-201");
        // A stop that came once the last byte was read
        byte[] served = fetch(issue.pdfURL);
        File folder = new File(issue.getLocalStoragePath());
        folder.mkdirs();
        // The part file already holds every byte, so nothing is left to fetch.
        Files.write(new File(folder, "mag-201.pdf_tmp").toPath(), served);

        download(activity, FREE_ISSUE);
        // The complete part is still renamed into place and the issue counts as stored.
        assertArrayEquals(served, Files.readAllBytes(new File(folder, "mag-201.pdf").toPath()));
    }

    @Test
    public void failedMainUrlFallsBackToSpareOne() throws Exception {
        MainActivity activity = Phone.launchToHomeScreen();
        // Makes requests under the main URL's path fail, while the spare URL still answers.
        server.failPath("issues/mag-201/");
        Issue issue = download(activity, FREE_ISSUE);

        assertArrayEquals(fetch(issue.pdfSpareURL), Files.readAllBytes(new File(issue.getLocalStoragePath(), "mag-201.pdf").toPath()));
        List<Map<String, String>> notified = server.calls("spareActivationNotify");
        assertEquals(1, notified.size());
        // The notification names the failed main URL and the error code it gave, 503, not the
        // spare one.
        assertEquals(issue.pdfURL, notified.get(0).get("fileUrl"));
        assertEquals("503", notified.get(0).get("errorCode"));
    }

    @Test
    public void wifiOnlyWithoutWifiAsksForSettingsInsteadOfDownloading() {
        // commit() writes the setting synchronously, before the launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("wifi_only", true).commit();
        MainActivity activity = Phone.launchToHomeScreen();
        // The device now reports mobile data instead of Wi-Fi.
        Phone.useMobileData();
        IssueDetailsActivity details = tapDownload(activity, FREE_ISSUE);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(Phone.findText(dialog.getWindow().getDecorView(), details.getString(R.string.wifi_only_popup_message)));
        // Instead of downloading, the user is asked to go to settings: nothing is queued and no
        // service is started.
        assertTrue(DownloadManager.getDownloadManager().getDownloadsList().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Downloads the issue as the user does, and waits until it is stored on the device. */
    public static Issue download(MainActivity activity, String issueName) {
        IssueDetailsActivity details = tapDownload(activity, issueName);
        // The issue is looked up by the contentId extra that opened the details screen, so the
        // caller only needs the title.
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(details.getIntent().getStringExtra("contentId"));
        waitUntilStored(issue);
        return issue;
    }

    /** Waits until the issue is stored and its download is over (no longer in the queue). */
    public static void waitUntilStored(Issue issue) {
        // Being on storage alone is not enough; the queue must also be empty, so that the download
        // has finished all its files.
        Phone.waitFor(() -> LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue)
                && DownloadManager.getDownloadManager().getDownloadsList().isEmpty(), 20_000);
    }

    /** Taps the issue's cover on the home screen, then the main button of the details screen it opens. */
    private static IssueDetailsActivity tapDownload(MainActivity activity, String issueName) {
        Phone.waitForSnackbarsToGo(activity);
        Phone.tap(Phone.findText(activity.getWindow().getDecorView(), issueName));
        Intent intent = Phone.waitFor(() -> shadowOf(activity).getNextStartedActivity(), 5_000);
        // Robolectric only records the intent, so the details activity is built from it by hand.
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, intent).setup().get();
        Phone.tap(details.findViewById(R.id.main_action_button));
        return details;
    }

    private static byte[] fetch(String url) throws Exception {
        // try-with-resources closes the stream; readAllBytes returns the whole body as the server
        // sends it.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
