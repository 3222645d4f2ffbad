/*
 * Builds the folder that version 4 left in external storage, then launches the home screen and
 * checks that the migration took each piece over and removed the old files. The seeded pieces are
 * encrypted app data, bookmarks, and one issue with its metadata and PDF. After the migrated
 * bookmark is deleted, a second launch checks that nothing is migrated again. The checks read
 * shared singletons (BookmarksManager, LocalStorageManager, SecureDataHandler), whose state
 * carries across both launches within the test.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import com.melvarex.model.Bookmark;
import com.melvarex.utils.GenericFileUtils;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** What version 4 of the app left under its external storage folder, taken over at the start. */
@RunWith(RobolectricTestRunner.class)
public class V4MigrationManagerTest {

    /**
     * Fake backend rule serving the data the home screen needs before the main button can reach
     * its "Read" state.
     */
    @Rule
    public final Phone.Backend backend = new Phone.Backend();

    @Test
    public void dataOfVersion4IsMigratedOnce() throws Exception {
        // Version 4: the bought issue in app_data, a bookmark of it, and its downloaded files
        File v4Folder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.pelrilin.kabibi");
        // app_data and bookmarks are both saved under this one path with different keys; after
        // migration the path must no longer exist.
        String jsonPath = new File(v4Folder, ".json").getPath();
        // Lists mag-203 as bought; the final assertion checks it is still owned after the second
        // start.
        GenericFileUtils.saveEncryptedDataInExternalStorage(jsonPath, "app_data", "{\"consumableIssuesList\":[\"mag-203\"]}");
        GenericFileUtils.saveEncryptedDataInExternalStorage(jsonPath, "bookmarks",
                "{\"Public\":{\"mag-203\":[{\"label\":\"Editorial\",\"pageNumber\":1}]}}");
        File issueFolder = new File(v4Folder, "issues/mag-203");
        // The issue's metadata carries pdfFileTime, which must reappear as the stored issue's
        // issueTimestamp after migration.
        GenericFileUtils.saveEncryptedDataInExternalStorage(issueFolder.getPath(), "mag-203.json", "{\"pdfFileTime\":1709280000000}");
        try (FileOutputStream pdf = new FileOutputStream(new File(issueFolder, "mag-203.pdf"))) {
            // A minimal PDF header and end marker, so a PDF file exists in the issue folder to be
            // migrated.
            pdf.write("%PDF-1.4\n%%EOF\n".getBytes());
        }

        MainActivity main = Phone.launchToHomeScreen();
        TextView mainButton = main.findViewById(R.id.main_action_button);
        // The main button reading "Read" marks the issue as available locally, which is the signal
        // that migration has finished.
        Phone.waitFor(() -> mainButton.getText().toString().equals("Read"), 10_000);
        List<Bookmark> bookmarks = BookmarksManager.getBookmarksManager().getBookmarksListForContentId("mag-203");
        assertEquals("Editorial", bookmarks.get(0).label);
        assertFalse(new File(v4Folder, "issues").exists());
        assertFalse(new File(jsonPath).exists());
        long issueTimestamp = LocalStorageManager.getLocalStorageManagerSharedInstance().getStoredIssueByContentId("mag-203").issueTimestamp;
        assertEquals(1709280000000L, issueTimestamp);

        // The user deletes the bookmark; the next start finds nothing left to migrate
        BookmarksManager.getBookmarksManager().removeBookmarkAtPosition(0);
        // Persists the removal so that the second start reads the emptied bookmark list, not the
        // old one.
        BookmarksManager.getBookmarksManager().saveBookmarksData(main);
        Phone.launchToHomeScreen();
        // Nothing observable happens when there is nothing to migrate, so the test waits a fixed 3
        // seconds of wall time before checking that the bookmark did not come back.
        long startWorkDone = System.currentTimeMillis() + 3_000;
        Phone.waitFor(() -> System.currentTimeMillis() > startWorkDone, 10_000);
        assertTrue(BookmarksManager.getBookmarksManager().getBookmarksListForContentId("mag-203").isEmpty());
        // Ownership taken from app_data on the first start survives the second start.
        assertTrue(SecureDataHandler.getSecureDataHandler()
                .isIssueOwned(GenericMagDataHolder.getSharedInstance().getIssueByContentId("mag-203")));
    }
}
