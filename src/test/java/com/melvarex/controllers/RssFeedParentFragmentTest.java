/*
 * Opens the RSS tab and reads each feed's page through articleList. That helper searches the tab's
 * child fragments for the list with a given feed title and waits until it has stopped refreshing
 * with the expected count. The tests check titles and ages, opening a free article, and a failing
 * feed. They also follow a paid article from its lock, buy link and refused verification to
 * reading it once it is owned. The paid-article test sets a test purchase on BillingClient, and
 * the @After method clears it.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.views.rss.RssFeedView;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The RSS tab: a page per feed of the backend listing its articles, which open in a web view. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedParentFragmentTest {

    @Rule
    public final Phone.Backend backend = new Phone.Backend();

    @After
    public void forgetTestPurchase() {
        // Runs after every test, so a purchase set by one test does not carry over to the next.
        BillingClient.setTestPurchase(BillingClient.SkuType.INAPP, null);
    }

    @Test
    public void listsTheArticlesOfEachFeedWithTheirAge() throws Exception {
        MainActivity activity = openRssTab();

        RecyclerView news = articleList(activity, "News", 3);
        // A card's texts come in the order shown: the title, then its age, computed here the same
        // way the list computes it.
        assertEquals(List.of("The spring issue is out", age(activity, "2024-03-01T08:00:00")), articleTexts(news, 0));
        assertEquals("Interview: the roof gardener", articleTexts(news, 1).get(0));
        assertEquals("A special issue on the sea", articleTexts(news, 2).get(0));
        RecyclerView culture = articleList(activity, "Culture", 2);
        assertEquals(List.of("Ten novels for the winter", age(activity, "2024-02-05T18:00:00")), articleTexts(culture, 0));
        assertEquals("A violin maker's workshop", articleTexts(culture, 1).get(0));

        // Left and shown again, the tab lists them anew.
        Phone.tap(activity.findViewById(R.id.action_home));
        // Back on the tab, articleList waits until the lists are filled again.
        Phone.tap(activity.findViewById(R.id.action_rss_feed));
        assertEquals("The spring issue is out", articleTexts(articleList(activity, "News", 3), 0).get(0));
    }

    @Test
    public void aFreeArticleOpensItsPage() {
        MainActivity activity = openRssTab();
        // The first News article is free; the second carries a lock.
        Phone.tap(articleView(articleList(activity, "News", 3), 0));

        String page = shownPage(activity);
        assertTrue(page, page.contains("Our spring issue takes you to the Atlantic coast"));
    }

    @Test
    public void aPaidArticleIsOfferedToWhoOwnsNothingAndReadByItsOwner() {
        MainActivity activity = openRssTab();
        View paid = articleView(articleList(activity, "News", 3), 1);
        // The lock icon marks the paid card before it is opened.
        assertEquals(View.VISIBLE, paid.findViewById(R.id.locker_image_view).getVisibility());
        Phone.tap(paid);

        String page = shownPage(activity);
        assertTrue(page, page.contains("The first paragraphs of the interview."));
        // The preview page holds the buy link that the web view's link handling acts on.
        assertTrue(page, page.contains("mozzo://buy_article?||articleId=news-2||productId=com.pelrilin.kabibi.article.news2"));
        assertFalse(page, page.contains("for subscribers"));

        // Its buy link starts the store's purchase, which the server is asked to verify and refuses.
        BillingClient.setTestPurchase(BillingClient.SkuType.INAPP, new Purchase("GPA.news2", "com.pelrilin.kabibi.article.news2",
                "token-news2", Purchase.PurchaseState.PURCHASED, false));
        WebView webView = activity.getSupportFragmentManager().findFragmentByTag("web_fragment").getView().findViewById(R.id.web_view);
        Phone.tapLink(webView, "mozzo://buy_article?||articleId=news-2||productId=com.pelrilin.kabibi.article.news2");
        // Waits for the first purchase verification request the app sends to the backend.
        Map<String, String> verification = Phone.waitFor(() -> backend.calls("purchaseGoogleProduct").isEmpty()
                ? null : backend.calls("purchaseGoogleProduct").get(0), 10_000);
        // Joined into one string, so a single assertion shows both values on failure.
        assertEquals("news-2 token-news2", verification.get("contentId") + " " + verification.get("purchaseToken"));
        // The backend refuses the verification, and the app shows this message.
        Phone.waitFor(() -> Phone.shownTexts(webView.getRootView()).contains("Something went wrong. Please contact support."), 10_000);

        // As the billing does once a bought article is verified and consumed.
        SecureDataHandler.getSecureDataHandler().addOwnedItemId("news-2");
        ((FullscreenWebFragment) activity.getSupportFragmentManager().findFragmentByTag("web_fragment")).dismiss();
        // The earlier page was dismissed, so this tap opens a fresh page for the now-owned
        // article.
        Phone.tap(articleView(articleList(activity, "News", 3), 1));
        Phone.waitFor(() -> shownPage(activity).contains("The whole interview, for subscribers."), 10_000);
    }

    @Test
    public void aFeedThatFailsLeavesTheOthersShown() {
        // Makes the backend fail for the Culture feed only.
        backend.failPath("rss/culture.xml");
        MainActivity activity = openRssTab();

        assertEquals("The spring issue is out", articleTexts(articleList(activity, "News", 3), 0).get(0));
        // articleList with a count of 0 waits until the failed feed stops refreshing with an empty
        // list.
        assertEquals(0, articleList(activity, "Culture", 0).getAdapter().getItemCount());
    }

    private MainActivity openRssTab() {
        MainActivity activity = Phone.launchToHomeScreen();
        Phone.tap(activity.findViewById(R.id.action_rss_feed));
        return activity;
    }

    /** The list of a feed's page, once it stopped refreshing with that many articles. */
    private static RecyclerView articleList(MainActivity activity, String feedTitle, int count) {
        return Phone.waitFor(() -> {
            Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
            // Each feed page is a child fragment of the tab, told apart by its title argument.
            for (Fragment fragment : tab.getChildFragmentManager().getFragments()) {
                if (fragment instanceof RssFeedListFragment && feedTitle.equals(fragment.getArguments().getString("title"))
                        && fragment.getView() != null) {
                    RssFeedView feedView = fragment.getView().findViewById(R.id.rss_feed_view);
                    RecyclerView list = feedView.findViewById(R.id.recycler_view);
                    // Returns null while the list is refreshing or its count differs, so waitFor
                    // keeps polling. A matching page with no view yet is passed over, and the poll
                    // returns null.
                    return !feedView.isRefreshing() && list.getAdapter().getItemCount() == count ? list : null;
                }
            }
            return null;
        }, 10_000);
    }

    /** The card of an article, scrolled on screen. */
    private static View articleView(RecyclerView list, int position) {
        // Scrolls first so the RecyclerView binds a holder for that position.
        list.scrollToPosition(position);
        return Phone.waitFor(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            // The holder is null until that position is laid out.
            return holder == null ? null : holder.itemView;
        }, 5_000);
    }

    private static List<String> articleTexts(RecyclerView list, int position) {
        List<String> texts = new ArrayList<>();
        Phone.collectShownTexts(articleView(list, position), texts);
        return texts;
    }

    /** How the list tells the age of an article published at that time. */
    private static String age(MainActivity activity, String published) throws Exception {
        // Parsed in the default time zone, as the pattern carries no zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        long elapsed = System.currentTimeMillis() - format.parse(published).getTime();
        // Divides by 365 days in milliseconds (365 × 86,400,000) and truncates. For example, 400
        // elapsed days give 1, 729 give 1 and 730 give 2.
        int years = (int) (elapsed / 31536000000L);
        // The plural resource picks its form by years, which is also passed as the format
        // argument.
        return activity.getString(R.string.since) + " " + activity.getResources().getQuantityString(R.plurals.years, years, years);
    }

    /** The HTML that the article's web view shows. */
    private static String shownPage(MainActivity activity) {
        return Phone.waitFor(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("web_fragment");
            if (fragment == null || fragment.getView() == null) {
                return null;
            }
            WebView webView = fragment.getView().findViewById(R.id.web_view);
            // Reads the HTML that the shadow recorded from loadDataWithBaseURL, and only once the
            // web view is shown.
            return webView.isShown() && shadowOf(webView).getLastLoadDataWithBaseURL() != null
                    ? shadowOf(webView).getLastLoadDataWithBaseURL().data : null;
        }, 10_000);
    }
}
