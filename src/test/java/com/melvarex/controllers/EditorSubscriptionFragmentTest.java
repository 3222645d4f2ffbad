package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.Issue;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.backend.BackendServer;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing in to the publisher's subscription from the "more" tab. */
@RunWith(RobolectricTestRunner.class)
public class EditorSubscriptionFragmentTest {

    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Phone.startBackend();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void signInMakesTheSubscribedRubricsIssuesOwned() {
        MainActivity activity = Phone.launchToHomeScreen();
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        Issue magazineIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("mag-203");
        assertFalse(secureDataHandler.isIssueOwned(magazineIssue));

        signIn(activity, "reader@publisher.example", "secret1");
        Phone.waitFor(() -> secureDataHandler.getActiveEditorSubscription().isConnectedToEditor(), 10_000);
        assertEquals("Welcome back, subscriber.", ShadowToast.getTextOfLatestToast());
        // The magazine's 2024 period covers the issue of March 2024.
        assertTrue(secureDataHandler.isIssueOwned(magazineIssue));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        MainActivity activity = Phone.launchToHomeScreen();

        int toasts = ShadowToast.shownToastCount();
        signIn(activity, "reader@publisher.example", "not-the-password");
        Phone.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10_000);
        assertEquals("Wrong password for reader@publisher.example.", ShadowToast.getTextOfLatestToast());
        assertFalse(SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().isConnectedToEditor());
    }

    private static void signIn(MainActivity activity, String login, String password) {
        View screen = PlusSectionFragmentTest.openMoreEntry(activity, "Subscriber account", "editor_subscription_fragment").getView();
        ((EditText) screen.findViewById(R.id.input_login)).setText(login);
        ((EditText) screen.findViewById(R.id.input_password)).setText(password);
        Phone.tap(screen.findViewById(R.id.login_button));
    }
}
