package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.Issue;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Signing in to the publisher's subscription, and out of it. */
@RunWith(RobolectricTestRunner.class)
public class EditorSubscriptionFragmentTest {

    /**
     * Its root is handed to changeData in accountWithIssuesAloneOwnsThem; JUnit deletes the folder
     * after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    @Test
    public void signInOwnsTheSubscribedRubricsIssuesAndSignOutLocksThemAgain() {
        MainActivity activity = Phone.launchToHomeScreen();
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // Looked up before sign-in so the first check shows the issue starts unowned; without it
        // the later assertTrue would prove nothing about sign-in.
        Issue magazineIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("mag-203");
        assertFalse(secureDataHandler.isIssueOwned(magazineIssue));

        signIn(fromHomeScreen(activity), "reader@publisher.example", "secret1");
        // Sign-in is answered asynchronously. The toast and ownership checks only hold once the
        // subscription reports itself connected, so wait up to 10 s.
        Phone.waitFor(() -> secureDataHandler.getActiveEditorSubscription().isConnectedToEditor(), 10_000);
        assertEquals("Welcome back, subscriber.", ShadowToast.getTextOfLatestToast());
        // The magazine's 2024 period covers the issue of March 2024.
        assertTrue(secureDataHandler.isIssueOwned(magazineIssue));

        // Opened again, the account screen shows its sign-out button.
        View screen = fromHomeScreen(activity);
        Phone.tap(screen.findViewById(R.id.logout_button));
        // Sign-out asks for confirmation in a dialog; ownership drops only after its positive
        // button is tapped.
        Phone.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(secureDataHandler.isIssueOwned(magazineIssue));
        // The home screen, told that content is locked again, closes the account screen (as
        // closeLoginViewAfterSignIn asks) and still lays out: its ad banner shows again for a
        // non-subscriber, without the absent ad SDK's view.
        Phone.waitFor(() -> Phone.homeScreenShown(activity)
                && activity.getSupportFragmentManager().findFragmentByTag("editor_subscription_fragment") == null, 5_000);
    }

    @Test
    public void accountWithIssuesAloneOwnsThem() throws Exception {
        // The account's magazine period is replaced by an empty rubrics object. Then only issues
        // the account holds one by one (hs-12) stay owned, and mag-203, which the period covered
        // in the first test, does not.
        server.changeData(folder.getRoot(), "accounts.json",
                "\"rubrics\": {\"magazine\": [{\"startDate\": \"2024-01-01\", \"endDate\": \"2024-12-31\"}]}", "\"rubrics\": {}");
        MainActivity activity = Phone.launchToHomeScreen();
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

        signIn(fromHomeScreen(activity), "reader@publisher.example", "secret1");
        Phone.waitFor(() -> secureDataHandler.getActiveEditorSubscription().isConnectedToEditor(), 10_000);
        GenericMagDataHolder data = GenericMagDataHolder.getSharedInstance();
        assertTrue(secureDataHandler.isIssueOwned(data.getIssueByContentId("hs-12")));
        assertFalse(secureDataHandler.isIssueOwned(data.getIssueByContentId("mag-203")));

        // Signed out again: the account stays in memory for the next test
        Phone.tap(fromHomeScreen(activity).findViewById(R.id.logout_button));
        // The confirmation must be accepted, or the sign-out doesn't happen and the connection
        // carries over.
        Phone.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        MainActivity activity = Phone.launchToHomeScreen();

        // Counted first so the wait is for a new toast, not one left from start-up that
        // getTextOfLatestToast would read.
        int toasts = ShadowToast.shownToastCount();
        // Entered from the "more" tab, so this path to the account screen is covered as well as
        // the home screen's button.
        signIn(fromMoreTab(activity), "reader@publisher.example", "not-the-password");
        Phone.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10_000);
        assertEquals("Wrong password for reader@publisher.example.", ShadowToast.getTextOfLatestToast());
        assertFalse(SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().isConnectedToEditor());
    }

    /** Opens the account screen from the "more" tab. */
    private static View fromMoreTab(MainActivity activity) {
        return PlusSectionFragmentTest.openMoreEntry(activity, "Subscriber account", "editor_subscription_fragment").getView();
    }

    /** Opens the account screen with the home screen's sign-in button. */
    private static View fromHomeScreen(MainActivity activity) {
        return fromHomeScreenButton(activity, R.id.action_login, "editor_subscription_fragment");
    }

    /** Taps a button of the home screen's title bar; the screen it opens, shown under that tag, once it shows. */
    static View fromHomeScreenButton(MainActivity activity, int buttonId, String tag) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(buttonId, 0);
        // The tag names a host fragment. The account screen is its first child fragment, so this
        // is null until the host exists and that child has a view.
        return Phone.waitFor(() -> {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
            List<Fragment> shown = dialog == null ? null : dialog.getChildFragmentManager().getFragments();
            return shown == null || shown.isEmpty() ? null : shown.get(0).getView();
        }, 5_000);
    }

    /**
     * Both fields are filled before the tap. The caller waits for the outcome, since the tap
     * returns before the server answers.
     */
    private static void signIn(View screen, String login, String password) {
        ((EditText) screen.findViewById(R.id.input_login)).setText(login);
        ((EditText) screen.findViewById(R.id.input_password)).setText(password);
        Phone.tap(screen.findViewById(R.id.login_button));
    }
}
