package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Tab changes counted towards the Smart AdServer interstitial: sasInterstitialPageCounter is 3, and the
 * start's own selection of the home tab counts as the first page.
 */
@RunWith(RobolectricTestRunner.class)
public class SASInterstitialHelperTest {

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    /**
     * Kept so it can be restored after each test; otherwise later tests would log into this
     * buffer.
     */
    private final PrintStream systemErr = System.err;

    @After
    public void restoreSystemErr() {
        System.setErr(systemErr);
    }

    @Test
    public void theThirdPageShownAsksForTheInterstitial() throws Exception {
        ActivityController<MainActivity> controller = Phone.launch();
        MainActivity activity = controller.get();
        Phone.waitFor(() -> Phone.homeScreenShown(activity), 30_000);
        // The SDK is absent: each attempt to show the interstitial logs the failed look-up.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Capture starts after the home screen is shown, so only the taps below are counted.
        System.setErr(new PrintStream(log, true));

        Phone.tap(activity.findViewById(R.id.action_more));
        Phone.tap(activity.findViewById(R.id.action_more));
        // The second More tap reselects the shown tab, so only two pages (the start and More) are
        // counted so far, below 3.
        assertEquals(0, attempts(log));
        Phone.tap(activity.findViewById(R.id.action_home));
        // Home is the third page, which makes one attempt.
        assertEquals(1, attempts(log));
        Phone.tap(activity.findViewById(R.id.action_more));
        // The fourth page makes no new attempt.
        assertEquals(1, attempts(log));

        // Reselecting the shown tab is no change: the start and three changes were counted.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals(4, state.getInt("sasInterstitialCount"));
    }

    private static int attempts(ByteArrayOutputStream log) {
        // The limit -1 keeps trailing empty pieces, so the number of pieces minus one is the
        // number of occurrences even when the log ends with the name: "a N b N" gives 3 pieces, so
        // 2.
        return log.toString().split("SASInterstitialHelper.displaySASInterstitial", -1).length - 1;
    }
}
