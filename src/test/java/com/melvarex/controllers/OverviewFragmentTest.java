/*
 * Robolectric tests that launch the app to its home screen against the backend rule and check the
 * modules built in the content view: their classes and order, their texts, the served images that
 * replace the placeholder, a cover tap, store prices and a banner layout. Two tests edit a served
 * JSON file through server.changeData before launching, so that call must come first for the app
 * to read the edited data. Shared helpers find the first child of a class and gather shown texts,
 * and each wait passes 10_000 as its limit.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.views.overview.ALaUneView;
import com.melvarex.views.overview.BannerView;
import com.melvarex.views.overview.SubscriptionHighlightView;
import com.melvarex.views.widget.BannerWidget;
import com.melvarex.views.widget.HorizontalCoverListWidget;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen: the modules built from the fetched overview entries, and their actions. */
@RunWith(RobolectricTestRunner.class)
public class OverviewFragmentTest {

    /**
     * Its root is passed to server.changeData by the tests that edit served data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    @Test
    public void homeScreenShowsEachServedModule() {
        MainActivity activity = Phone.launchToHomeScreen();
        ViewGroup content = activity.findViewById(R.id.content_view);

        // In overviewEntriesOrder; the ad module is there but hidden, its SDK being absent, and the
        // feedback module waits for three days of reading.
        List<String> modules = new ArrayList<>();
        // Space children are skipped as gaps between modules; isShown is false when the view or
        // any ancestor is not visible, which marks the hidden ad layout.
        for (int i = 0; i < content.getChildCount(); i++) {
            View module = content.getChildAt(i);
            if (!(module instanceof Space)) {
                modules.add(module.getClass().getSimpleName() + (module.isShown() ? "" : " (hidden)"));
            }
        }
        assertEquals(Arrays.asList("InfoView", "ALaUneView", "RubricShortcutsView", "HorizontalCoverListWidget",
                "BannerWidget", "HorizontalCoverListWidget", "SubscriptionHighlightView", "BannerView", "RssFeedView",
                "WebLinksView", "AssociatedApplicationsView", "SASBannerLayout (hidden)"), modules);

        // Waits for a late text before taking the list once, so the later checks read texts
        // already loaded.
        Phone.waitFor(() -> shownTexts(content).contains("The spring issue is out"), 10_000);
        List<String> texts = shownTexts(content);
        for (String text : new String[]{"Your magazine and its special issues, on your phone.", "Magazine",
                "Kabibi Magazine No. 203", "Specials", "Special No. 12: The Sea", "Search the archive", "News",
                "Useful links", "Website", "Our other apps", "Kabibi Junior"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }

        ALaUneView aLaUne = child(content, ALaUneView.class);
        HorizontalCoverListWidget magazine = child(content, HorizontalCoverListWidget.class);
        BannerView banner = child(content, BannerView.class);
        Drawable placeholder = activity.getDrawable(R.drawable.cover_placeholder);
        // The magazine widget is the first HorizontalCoverListWidget in the content, and all three
        // images must have left the placeholder before the wait ends.
        Phone.waitFor(() -> showsServedImage(aLaUne.getCoverImageView(), placeholder)
                && showsServedImage(magazine.getCoverViewAtIndex(0).findViewById(R.id.cover_image_view), placeholder)
                && showsServedImage(banner.findViewById(R.id.front_image_view), placeholder), 10_000);
    }

    @Test
    public void coverTapInRubricPreviewOpensItsIssue() {
        MainActivity activity = Phone.launchToHomeScreen();
        HorizontalCoverListWidget magazine = child(activity.findViewById(R.id.content_view), HorizontalCoverListWidget.class);
        RecyclerView covers = magazine.findViewById(R.id.recycler_view);
        View firstCover = covers.getChildAt(0);

        // Touch point at the centre of the first cover, relative to the RecyclerView, because
        // dispatchTouchEvent takes coordinates in that view's frame.
        float x = firstCover.getLeft() + firstCover.getWidth() / 2f;
        float y = firstCover.getTop() + firstCover.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events share one down time and the up comes 50 later, so the pair reads as a single
        // tap rather than a long press.
        covers.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        covers.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        // The issue is not on the device: its details screen opens.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity gives null when nothing was started, so a missed tap fails here
        // with a NullPointerException.
        assertEquals(IssueDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("mag-203", next.getStringExtra("contentId"));
    }

    @Test
    public void storePricesShowOnTheHomeScreen() throws Exception {
        // The latest issue is sold under a product that the store doesn't list.
        server.changeData(folder.getRoot(), "catalogue.json", "\"com.pelrilin.kabibi.issue.mag203\"", "\"com.pelrilin.kabibi.issue.mag203.unlisted\"");
        MainActivity activity = Phone.launchToHomeScreen();
        ViewGroup content = activity.findViewById(R.id.content_view);

        TextView mainButton = child(content, ALaUneView.class).getMainActionButtonTextView();
        // With no store price for that product, the main action button falls back to the
        // unavailable string.
        Phone.waitFor(() -> mainButton.getText().toString().equals(activity.getString(R.string.unavailable)), 10_000);
        // The subscription highlight offers the lowest of the store's subscription prices.
        Phone.waitFor(() -> shownTexts(child(content, SubscriptionHighlightView.class)).contains("€5.99 per month"), 10_000);
    }

    @Test
    public void highlightBannerCentresItsTitleNextToItsIcon() throws Exception {
        // A short colour form, which Android doesn't read, leaves the title in its own colour.
        server.changeData(folder.getRoot(), "application.json", "\"titleColor\": \"#FFFFFF\"", "\"titleColor\": \"#FFF\"");
        MainActivity activity = Phone.launchToHomeScreen();
        BannerWidget banner = child(activity.findViewById(R.id.content_view), BannerWidget.class);
        View icon = banner.findViewById(R.id.icon_image_view);
        View title = banner.findViewById(R.id.title_text_view);
        View background = banner.findViewById(R.id.background_image_view);
        // Waits for layout to finish: the icon has a width and the background has grown taller
        // than the banner.
        Phone.waitFor(() -> icon.getWidth() > 0 && background.getHeight() > banner.getHeight(), 10_000);

        // Centres must agree within one pixel; with a banner 1080 wide the title's centre must lie
        // between 539 and 541.
        assertEquals(banner.getWidth() / 2f, (title.getLeft() + title.getRight()) / 2f, 1f);
        // The icon starts exactly where the title ends, so the pair sits with the icon on the
        // right.
        assertEquals(title.getRight(), icon.getLeft());
        assertEquals(background.getMeasuredHeight(), background.getHeight());
    }

    /**
     * Returns only the first match in child order, so with two cover lists the magazine one is
     * found; no match fails the test with the missing type's name.
     */
    private static <T extends View> T child(ViewGroup content, Class<T> type) {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return type.cast(content.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        Phone.collectShownTexts(view, texts);
        return texts;
    }

    /** True once Glide has put the image fetched from the backend in place of the placeholder. */
    private static boolean showsServedImage(ImageView imageView, Drawable placeholder) {
        Drawable drawable = imageView.getDrawable();
        // Drawables made from the same resource usually share one ConstantState, so a different
        // state means another image; a null drawable counts as not yet loaded.
        return drawable != null && drawable.getConstantState() != placeholder.getConstantState();
    }
}
