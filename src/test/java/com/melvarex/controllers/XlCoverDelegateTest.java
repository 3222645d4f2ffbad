/*
 * Follows the à la une cover's main button through three ownership states of one issue. Unowned,
 * it shows the store price and a tap starts a purchase that the backend receives for verification.
 * After logging in to the publisher subscription it offers a download, and once stored it reads.
 * Each state change is awaited through the button's label, because the updates arrive
 * asynchronously.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.melvarex.helpers.EditorSubscriptionManager;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.views.overview.ALaUneView;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The à la une cover's main button: buy, download or read, by ownership of its issue. */
@RunWith(RobolectricTestRunner.class)
public class XlCoverDelegateTest {

    /**
     * The store product id of the cover's issue; the backend's verification call must carry
     * exactly this id.
     */
    private static final String PRODUCT_ID = "com.pelrilin.kabibi.issue.mag203";

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    /**
     * Clears the test purchase afterwards, so it cannot carry over to other tests.
     */
    @After
    public void forgetTestPurchase() {
        BillingClient.setTestPurchase(BillingClient.SkuType.INAPP, null);
    }

    @Test
    public void mainButtonBuysDownloadsOrReadsByOwnership() {
        MainActivity activity = Phone.launchToHomeScreen();
        TextView mainButton = aLaUne(activity).getMainActionButtonTextView();

        // Not owned: the button shows the store's price, and a tap starts its purchase, which the
        // backend verifies.
        Phone.waitFor(() -> mainButton.getText().toString().equals("€4.99"), 10_000);
        // The next purchase flow answers with this purchased item, so the tap below completes a
        // purchase and reaches the backend's purchaseGoogleProduct.
        BillingClient.setTestPurchase(BillingClient.SkuType.INAPP,
                new Purchase("order-1", PRODUCT_ID, "token-1", Purchase.PurchaseState.PURCHASED, false));
        mainButton.performClick();
        Phone.waitFor(() -> !server.calls("purchaseGoogleProduct").isEmpty(), 10_000);
        assertEquals(PRODUCT_ID, server.calls("purchaseGoogleProduct").get(0).get("productId"));

        // Owned through the publisher subscription, not on the device yet: download it.
        new EditorSubscriptionManager(activity).loginToEditorSubscription("reader@publisher.example", "secret1");
        Phone.waitFor(() -> mainButton.getText().toString().equals(activity.getString(R.string.download)), 10_000);
        mainButton.performClick();

        // Downloaded: read it.
        Phone.waitFor(() -> mainButton.getText().toString().equals(activity.getString(R.string.read)), 30_000);
        mainButton.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Looks only at the direct children of content_view and fails the test if no à la une view is
     * there.
     */
    private static ALaUneView aLaUne(MainActivity activity) {
        ViewGroup content = activity.findViewById(R.id.content_view);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ALaUneView) {
                return (ALaUneView) content.getChildAt(i);
            }
        }
        throw new AssertionError("no à la une");
    }
}
