/*
 * Drives the home screen's buy button under Robolectric against a fake backend and the test
 * billing client, then checks ownership through SecureDataHandler. The After step clears the test
 * purchase so one test's store answer does not carry into the next.
 */
package com.melvarex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.melvarex.helpers.SecureDataHandler;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Buying the home screen's latest issue through the store, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @Rule
    public final Phone.Backend backend = new Phone.Backend();

    @After
    public void forgetTestPurchase() {
        BillingClient.setTestPurchase(BillingClient.SkuType.INAPP, null);
    }

    private static boolean latestIssueOwned() {
        return SecureDataHandler.getSecureDataHandler()
                .isIssueOwned(GenericMagDataHolder.getSharedInstance().getIssueByContentId("mag-203"));
    }

    @Test
    public void purchaseLeftUnfinishedInTheStoreKeepsTheIssueForSale() {
        MainActivity main = Phone.launchToHomeScreen();
        TextView buyButton = main.findViewById(R.id.main_action_button);
        // Waits until the button shows something other than "...", and keeps that text as the
        // offer to compare after the click.
        String offer = Phone.waitFor(() -> buyButton.getText().toString().equals("...") ? null : buyButton.getText().toString(), 10_000);

        buyButton.performClick();
        Phone.waitFor(() -> true, 2_000);

        assertFalse(latestIssueOwned());
        assertEquals(offer, buyButton.getText().toString());
        // No test purchase is set here, so nothing may reach purchaseGoogleProduct.
        assertTrue(backend.calls("purchaseGoogleProduct").isEmpty());
    }

    @Test
    public void purchaseRefusedByTheServerLeavesTheIssueUnownedAndSaysSo() {
        MainActivity main = Phone.launchToHomeScreen();
        // A purchased state from the store, so the app goes on to ask the server to verify it, and
        // the backend's answer leads to the support message.
        BillingClient.setTestPurchase(BillingClient.SkuType.INAPP, new Purchase("GPA.203", "com.pelrilin.kabibi.issue.mag203",
                "token-203", Purchase.PurchaseState.PURCHASED, false));

        main.findViewById(R.id.main_action_button).performClick();
        View screen = main.getWindow().getDecorView();
        Phone.waitFor(() -> Phone.shownTexts(screen).contains("Something went wrong. Please contact support."), 10_000);

        // The verification request pairs the issue's content id with the store's purchase token.
        Map<String, String> verification = backend.calls("purchaseGoogleProduct").get(0);
        assertEquals("mag-203", verification.get("contentId"));
        assertEquals("token-203", verification.get("purchaseToken"));
        // Ownership follows the server's answer, not the store's.
        assertFalse(latestIssueOwned());
    }
}
