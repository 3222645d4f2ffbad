/*
 * Drives the more tab through openMoreEntry. That helper taps the tab, scrolls its card list until
 * a card with the entry's title shows and taps it. When the entry opens a screen, it then polls
 * for the fragment hosted inside that screen's dialog. The tests check the push switch's stored
 * preference and static flag, the content update request sent after a data reset, and the support
 * mail intent. openMoreEntry is also called from the subscription test.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.melvarex.model.AppParameters;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The "more" tab: its entries open the settings, reset the cached data and write to support. */
@RunWith(RobolectricTestRunner.class)
public class PlusSectionFragmentTest {

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    @Test
    public void settingsSwitchPushOffAndOnAndThePreferenceHolds() {
        MainActivity activity = Phone.launchToHomeScreen();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        SettingsFragment settings = (SettingsFragment) openMoreEntry(activity, "Settings", "settings_fragment");
        Phone.tap(childShowing(settings.getListView(), "Notifications"));
        // The default passed here is true, so this passes only if false was actually stored.
        assertFalse(preferences.getBoolean("activate_push", true));
        // The switch also sets this static flag, which the test reads directly.
        assertTrue(AppParameters.PUSH_DISABLED);

        // Opened again, the screen shows the stored choice; switched back on, push is enabled.
        tapBackArrow(settings.getView());
        // Reopened after the back arrow, so the switch's state comes from storage and not from the
        // old screen.
        settings = (SettingsFragment) openMoreEntry(activity, "Settings", "settings_fragment");
        assertFalse(((SwitchPreferenceCompat) settings.findPreference("activate_push")).isChecked());
        Phone.tap(childShowing(settings.getListView(), "Notifications"));
        // The default is false this time, so only a stored true passes.
        assertTrue(preferences.getBoolean("activate_push", false));
        assertFalse(AppParameters.PUSH_DISABLED);
    }

    @Test
    public void resetDataClearsTheCachedTimestamps() {
        MainActivity activity = Phone.launchToHomeScreen();
        // Counts the update checks already made, so the one sent after the reset sits at index
        // checks.
        int checks = server.calls("checkContentUpdate").size();

        // Reset opens no screen, so no dialog tag is given and the helper returns null.
        openMoreEntry(activity, "Reset data", null);
        Map<String, String> check = Phone.waitFor(() -> server.calls("checkContentUpdate").size() > checks
                ? server.calls("checkContentUpdate").get(checks) : null, 10_000);
        assertTrue(check.get("contentIds").contains("mag-203"));
        // Matches only a list of zeros, such as [0] or [0,0,0], so every cached timestamp was sent
        // as 0.
        assertTrue(check.get("contentTs").matches("\\[0(,0)*]"));
        assertEquals("Data reset", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportContactWritesToTheEditorWithTheDeviceInfo() {
        MainActivity activity = Phone.launchToHomeScreen();
        SupportFragment support = (SupportFragment) openMoreEntry(activity, "Help", "support_fragment");
        support.getView().findViewById(R.id.contact_button).performClick();

        // The mail goes through a chooser, whose EXTRA_INTENT holds the send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body itself is the failure message, so a mismatch shows what was written.
        assertTrue(body, body.contains("Android " + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + " " + Build.MODEL));
    }

    /**
     * Opens the "more" tab and taps the entry with that title; when the entry opens a screen (shown
     * under dialogTag), answers the fragment shown on it.
     */
    static Fragment openMoreEntry(MainActivity activity, String title, String dialogTag) {
        Phone.tap(activity.findViewById(R.id.action_more));
        ViewGroup list = Phone.waitFor(() -> activity.findViewById(R.id.menu_list), 5_000);
        // The list shows its cards as they scroll onto the screen.
        Phone.tap(Phone.waitFor(() -> {
            View card = childShowing(list, title.toUpperCase());
            if (card == null) {
                // When the card is missing, scrolls down by half the list's height, so the next
                // poll sees cards further down.
                list.scrollBy(0, list.getHeight() / 2);
            }
            return card;
        }, 5_000));
        if (dialogTag == null) {
            return null;
        }
        return Phone.waitFor(() -> {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
            // The screen is a dialog fragment that hosts its content as a child fragment; the
            // first child is taken.
            List<Fragment> shown = dialog == null ? new ArrayList<>() : dialog.getChildFragmentManager().getFragments();
            // Returns null until that child has a view, so waitFor keeps polling.
            return shown.isEmpty() || shown.get(0).getView() == null ? null : shown.get(0);
        }, 5_000);
    }

    /** Taps the back arrow in the title bar of the screen that shows the view. */
    static void tapBackArrow(View view) {
        ViewGroup toolbar = view.getRootView().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Taps each ImageButton directly under the toolbar, which is where Toolbar places its
            // navigation button.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                Phone.tap(toolbar.getChildAt(i));
            }
        }
    }

    /** The child of a list (a row or a card) that shows the text, or null. */
    static View childShowing(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            // Collects the texts shown anywhere inside the child. A child matches only when one of
            // those texts equals the given text in full, and the first matching child is returned.
            Phone.collectShownTexts(list.getChildAt(i), texts);
            if (texts.contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
