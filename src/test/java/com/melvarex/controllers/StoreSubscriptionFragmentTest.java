/*
 * Opens the store's subscription dialog from the home screen's "Subscribe" text, checks how each
 * offer is listed once the store's prices have loaded, and follows one offer through its
 * conditions dialog. The dialogs are found by their fragment tags, and each wait ends only when
 * the fragment's view exists. The store answers without a payment, so the test ends by checking
 * that nothing was verified with the backend and that the list is unchanged.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The store's subscription offers, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StoreSubscriptionFragmentTest {

    @Rule
    public final Phone.Backend backend = new Phone.Backend();

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly; it returns the first match in child order, or null when none matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void storeListsTheSubscriptionsWithTheirPeriodsAndTheirConditionsBeforeBuying() {
        MainActivity main = Phone.launchToHomeScreen();
        findText(main.getWindow().getDecorView(), "Subscribe").performClick();
        // Waits for the fragment tagged "store_subscription_fragment" and its view; null until
        // both exist.
        View store = Phone.waitFor(() -> {
            DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("store_subscription_fragment");
            return fragment == null ? null : fragment.getView();
        }, 10_000);
        RecyclerView list = store.findViewById(R.id.recycler_view);
        // Each offer with its price in the store, and its free trial where the store gives one.
        Phone.waitFor(() -> list.getChildCount() == 2 && Phone.shownTexts(list.getChildAt(1)).contains("€"), 10_000);
        // Each row reads title, included rubrics, price and, only when the store grants one, the
        // trial period; the yearly offer has no trial line.
        assertEquals("Subscription for one month|Magazine|€5.99|Trial period: 7 days", Phone.shownTexts(list.getChildAt(0)));
        assertEquals("Subscription for one year|Magazine, Specials|€59.99", Phone.shownTexts(list.getChildAt(1)));

        // Tapping an offer shows its conditions before any purchase.
        Phone.tap(list.getChildAt(1));
        View conditions = Phone.waitFor(() -> {
            DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("terms_fragment");
            return fragment == null ? null : fragment.getView();
        }, 10_000);
        assertTrue(Phone.shownTexts(conditions).contains("Subscriptions renew automatically unless cancelled"));
        // Accepting the conditions is the step that would start the purchase.
        conditions.findViewById(R.id.positive_button).performClick();
        Phone.waitFor(() -> true, 2_000);

        // The store answers unpaid: nothing is verified and both offers stay for sale
        assertTrue(backend.calls("purchaseGoogleProduct").isEmpty());
        // No "Your subscriptions" section appears, since nothing was bought.
        assertFalse(Phone.shownTexts(store).contains("Your subscriptions"));
        assertEquals(2, list.getChildCount());
    }
}
