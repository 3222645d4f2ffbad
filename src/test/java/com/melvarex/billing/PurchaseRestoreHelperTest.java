/*
 * Covers two restore paths: the one the user starts from the more menu, confirmed through an
 * AlertDialog, and the automatic one at first launch. Each checks what the fake backend received
 * on restorePurchases.
 */
package com.melvarex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Restoring store purchases: from the more menu, and the sync of a first start. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRestoreHelperTest {

    @Rule
    public final Phone.Backend backend = new Phone.Backend();

    @After
    public void forgetTestPurchase() {
        BillingClient.setTestPurchase(BillingClient.SkuType.INAPP, null);
    }

    @Test
    public void restoreWithNothingBoughtSaysNothingWasFound() {
        MainActivity main = Phone.launchToHomeScreen();
        main.findViewById(R.id.action_more).performClick();
        RecyclerView menu = Phone.waitFor(() -> main.findViewById(R.id.menu_list), 10_000);
        // The list is scrolled to its last row before searching for the restore label there.
        menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
        // Only attached children are searched, since RecyclerView lays out just the rows that fit
        // on screen.
        View restoreItem = Phone.waitFor(() -> {
            for (int i = 0; i < menu.getChildCount(); i++) {
                if (Phone.shownTexts(menu.getChildAt(i)).contains("RESTORE PURCHASES")) {
                    return menu.getChildAt(i);
                }
            }
            return null;
        }, 10_000);
        View moreScreen = (View) main.findViewById(R.id.plus_section_layout).getParent();
        // Checked before the tap, so the later wait proves the message comes from this restore.
        assertFalse(Phone.shownTexts(moreScreen).contains("No purchase was found to restore"));

        Phone.tap(restoreItem);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Phone.shownTexts(dialog.getWindow().getDecorView()).contains("Restore the purchases made with your store account?"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Phone.waitFor(() -> Phone.shownTexts(moreScreen).contains("No purchase was found to restore"), 10_000);
        // With nothing in the store there is nothing to send, so the server is not called.
        assertTrue(backend.calls("restorePurchases").isEmpty());
    }

    @Test
    public void firstStartSendsTheStoreHistoryToTheServer() {
        // Set before launch so the first-start sync finds it.
        BillingClient.setTestPurchase(BillingClient.SkuType.INAPP, new Purchase("GPA.201", "com.pelrilin.kabibi.issue.mag201",
                "token-201", Purchase.PurchaseState.PURCHASED, true));
        Phone.launchToHomeScreen();

        Phone.waitFor(() -> !backend.calls("restorePurchases").isEmpty(), 10_000);
        // The product id and token come from the stored purchase; its first constructor argument
        // is not part of what is sent.
        assertEquals("[{\"productId\":\"com.pelrilin.kabibi.issue.mag201\",\"purchaseToken\":\"token-201\"}]",
                backend.calls("restorePurchases").get(0).get("inAppsHistory"));
    }
}
