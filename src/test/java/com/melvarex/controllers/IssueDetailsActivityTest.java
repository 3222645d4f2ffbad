/*
 * Opens issue detail screens by tapping covers in the home screen's magazine module and checks
 * what they show. The checks cover the main button's label for an owned and an unowned issue, the
 * share intent that carries the cover file, and the page thumbnail in the extracts slideshow.
 * Robolectric records started activities rather than launching them, so openDetails catches the
 * intent the home screen starts and builds the detail activity from it by hand.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.melvarex.model.AppParameters;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** An issue's details, opened from its cover in the home screen's rubric module. */
@RunWith(RobolectricTestRunner.class)
public class IssueDetailsActivityTest {

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    @Test
    public void buttonsFollowOwnershipAndShareSendsTheCover() {
        MainActivity home = Phone.launchToHomeScreen();
        // A free issue is owned: it can be downloaded, and has no preview.
        IssueDetailsActivity owned = openDetails(home, "Kabibi Magazine No. 201");
        // Compared with the app's own string resource, so the check does not depend on a
        // hard-coded label.
        assertEquals(owned.getString(R.string.download), mainButton(owned).getText().toString());
        assertEquals(View.GONE, owned.findViewById(R.id.preview_button).getVisibility());
        // An issue on sale shows its price in the store instead.
        IssueDetailsActivity unowned = openDetails(home, "Kabibi Magazine No. 202");
        // The price only appears once the store has answered after the screen opened, so the label
        // is polled rather than read once.
        Phone.waitFor(() -> mainButton(unowned).getText().toString().equals("€4.99"), 10_000);

        // Once the cover is on disk, sharing attaches it through the FileProvider.
        File images = new File(AppParameters.IMG_FILES_PATH);
        // Sharing needs the cover on disk, so the test waits until the image directory holds at
        // least one file.
        Phone.waitFor(() -> images.list() != null && images.list().length > 0, 10_000);
        ((Toolbar) owned.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        // The share goes through a chooser, whose EXTRA_INTENT holds the actual send intent.
        Intent share = shadowOf(owned).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri cover = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelrilin.kabibi.provider", cover.getAuthority());
        // The URI's last segment names the cover file inside the image directory.
        assertTrue(new File(images, cover.getLastPathSegment()).isFile());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Kabibi Magazine No. 201"));
    }

    @Test
    public void extractsShowTheIssuePageThumbnails() {
        MainActivity home = Phone.launchToHomeScreen();
        IssueDetailsActivity details = openDetails(home, "Kabibi Magazine No. 203");
        Phone.tap(Phone.findText(details.findViewById(R.id.extracts_view), "Page 2"));
        DialogFragment slideshow = Phone.waitFor(() ->
                (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("extracts_fragment"), 5_000);
        View label = Phone.waitFor(() -> slideshow.getView() == null ? null : Phone.findText(slideshow.getView(), "Page 2"), 5_000);
        ImageView page = ((View) label.getParent()).findViewById(R.id.image_view);
        // The backend's page thumbnails are 600 x 848; the placeholder has another shape.
        Drawable thumb = Phone.waitFor(() -> {
            Drawable drawable = page.getDrawable();
            // Accepts the drawable only if its width and height keep the 600:848 shape to within a
            // pixel. For 600 x 848, or for 300 x 424, the difference is 0. The test |w*848 −
            // h*600| < 848 is the same as w lying within 1 of h*600/848.
            return drawable != null && Math.abs(drawable.getIntrinsicWidth() * 848 - drawable.getIntrinsicHeight() * 600) < 848 ? drawable : null;
        }, 10_000);
        // Rules out a tiny image that could pass the ratio test by chance.
        assertTrue(thumb.getIntrinsicWidth() > 100);
    }

    private static IssueDetailsActivity openDetails(MainActivity home, String issueName) {
        View magazine = findTagged(home.getWindow().getDecorView(), "magazine");
        // Lets any snackbar leave before the cover is tapped.
        Phone.waitForSnackbarsToGo(home);
        Phone.tap(Phone.findText(magazine, issueName));
        Intent details = Phone.waitFor(() -> shadowOf(home).getNextStartedActivity(), 5_000);
        // setup() takes the built activity through create, start and resume with the captured
        // intent.
        IssueDetailsActivity activity = Robolectric.buildActivity(IssueDetailsActivity.class, details).setup().get();
        // A non-empty main button label marks the screen as filled in.
        Phone.waitFor(() -> mainButton(activity).getText().length() > 0, 5_000);
        return activity;
    }

    private static TextView mainButton(IssueDetailsActivity activity) {
        return activity.findViewById(R.id.main_action_button);
    }

    /** The home-screen module tagged with that entry identifier, or null. */
    static View findTagged(View view, String tag) {
        // Checks this view before its children, so the search is depth-first and the first match
        // in child order wins.
        if (tag.equals(view.getTag(R.string.view_tag_key))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
