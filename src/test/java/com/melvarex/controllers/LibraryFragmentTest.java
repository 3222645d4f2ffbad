/*
 * Downloads one issue, opens the library tab, marks that issue in delete mode and confirms in the
 * dialog. It then checks that the row disappears, that the issue's files are gone from disk and
 * that the empty-library view shows.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.helpers.DownloadManagerTest;
import com.melvarex.model.Issue;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The library tab: its issues and their deletion. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    @Test
    public void deletedIssueLeavesLibraryAndDisk() throws Exception {
        MainActivity activity = Phone.launchToHomeScreen();
        // Downloaded first so the library has a row to delete and a local folder to check
        // afterwards.
        Issue issue = DownloadManagerTest.download(activity, "Kabibi Magazine No. 201");
        Phone.tap(activity.findViewById(R.id.action_my_editions));

        Phone.tap(activity.findViewById(R.id.action_delete));
        Phone.tap(Phone.findText(activity.findViewById(R.id.library_view), "Kabibi Magazine No. 201"));
        Phone.tap(activity.findViewById(R.id.action_delete_all));
        // The deletion goes ahead only after this confirmation dialog's positive button is tapped.
        Phone.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        View library = activity.findViewById(R.id.library_view);
        Phone.waitFor(() -> Phone.findText(library, "Kabibi Magazine No. 201") == null, 10_000);

        assertFalse(new File(issue.getLocalStoragePath()).exists());
        // Only this issue was downloaded in this test, so removing it leaves the library empty.
        assertTrue(activity.findViewById(R.id.empty_library_view).isShown());
    }
}
