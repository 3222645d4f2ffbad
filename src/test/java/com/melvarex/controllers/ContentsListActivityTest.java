/*
 * Taps the more button of the home screen's magazine module, builds ContentsListActivity by hand
 * from the captured intent, and checks its pager, toolbar title and the details intent a cover tap
 * starts.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A rubric's full list, opened from its module on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ContentsListActivityTest {

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    @Test
    public void rubricListShowsItsIssuesAndOpensTheirDetails() {
        MainActivity home = Phone.launchToHomeScreen();
        View module = IssueDetailsActivityTest.findTagged(home.getWindow().getDecorView(), "magazine");
        // Waits so no snackbar lies over the module when its button is tapped.
        Phone.waitForSnackbarsToGo(home);
        Phone.tap(module.findViewById(R.id.more_button));
        Intent rubric = Phone.waitFor(() -> shadowOf(home).getNextStartedActivity(), 5_000);
        // Robolectric only records the started intent, so the activity is built and set up from it
        // here.
        ContentsListActivity list = Robolectric.buildActivity(ContentsListActivity.class, rubric).setup().get();

        View pager = list.findViewById(R.id.view_pager);
        // The view holding issue 201's title is kept as the cover to tap later.
        View cover = Phone.waitFor(() -> Phone.findText(pager, "Kabibi Magazine No. 201"), 10_000);
        List<String> texts = new ArrayList<>();
        Phone.collectShownTexts(pager, texts);
        // containsAll checks only that the three issues show, not their order.
        assertTrue(texts.containsAll(Arrays.asList("Kabibi Magazine No. 203", "Kabibi Magazine No. 202", "Kabibi Magazine No. 201")));
        assertEquals("Magazine", ((Toolbar) list.findViewById(R.id.tool_bar)).getTitle().toString());

        Phone.tap(cover);
        Intent details = Phone.waitFor(() -> shadowOf(list).getNextStartedActivity(), 5_000);
        assertEquals(IssueDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The tapped cover's issue is passed on by its content id.
        assertEquals("mag-201", details.getStringExtra("contentId"));
    }
}
