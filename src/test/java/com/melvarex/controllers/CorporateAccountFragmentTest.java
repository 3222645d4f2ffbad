package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.CorporateData;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** A company's app: signing in to the company kiosk through its web login page or its form, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class CorporateAccountFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a tall phone, where the company's form leaves room over its title
    public void signInByProfileSignOutThenSignInByForm() throws Exception {
        // Serves application data with corporateApplication set to 1, so the app starts as a
        // company app.
        server.changeData(folder.getRoot(), "application.json", "\"corporateApplication\": 0", "\"corporateApplication\": 1");
        MainActivity activity = Phone.launchToHomeScreen();
        // Read once; the sign-in and sign-out are both checked through this one reference.
        CorporateData corporateData = SecureDataHandler.getSecureDataHandler().getCorporateData();

        View screen = openCompanyAccount(activity);
        WebView loginPage = screen.findViewById(R.id.web_login_layout).findViewById(R.id.web_view);
        // While the data has a web login URL, the screen opens that page.
        assertEquals(server.baseUrl() + "pages/corporate_login.html", shadowOf(loginPage).getLastLoadedUrl());

        // Once the user has signed in on it, the login page leads to the address the app watches for.
        shadowOf(loginPage).getWebViewClient().onPageStarted(loginPage,
                server.baseUrl() + "pages/corporate_signed_in.html?profile=company-staff", null);
        Phone.waitFor(() -> corporateData.getSignedInCorporateAccount().isAccountSignedIn(), 10_000);
        // Sign-in through the web page calls loginToKioskByProfile with the profile from the
        // address's query.
        assertEquals("company-staff", server.calls("loginToKioskByProfile").get(0).get("profile"));
        assertEquals("Signed in to the company kiosk.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.logout_layout).isShown());
        // The app's data is fetched again for the signed-in user.
        Phone.waitFor(() -> lastCall("fetchApplicationData").containsKey("kioskUserToken"), 10_000);
        assertEquals("kiosk-token-staff", lastCall("fetchApplicationData").get("kioskUserToken"));

        // The company's data that the app fetches after signing out has no web login page.
        server.changeData(folder.newFolder(), "application.json", "\"corporateApplication\": 0", "\"corporateApplication\": 1",
                "\"corporateWebLoginUrl\": \"${base}pages/corporate_login.html\"", "\"corporateWebLoginUrl\": \"\"");
        // Counted before signing out, so the wait below picks out the new fetch.
        int calls = server.calls("fetchApplicationData").size();
        Phone.tap(screen.findViewById(R.id.logout_button));
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        Phone.tap(confirmation.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming signs out at once; no wait is needed before checking.
        assertFalse(corporateData.getSignedInCorporateAccount().isAccountSignedIn());
        assertTrue(screen.findViewById(R.id.login_parent_layout).isShown());
        Phone.waitFor(() -> server.calls("fetchApplicationData").size() > calls, 10_000);
        // The fetch after sign-out no longer carries the kiosk token.
        assertNull(lastCall("fetchApplicationData").get("kioskUserToken"));

        // So the app's own form shows, whole at its first display: its button takes the tap.
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("corporate_connection_fragment")).dismiss();
        // Reopened so the screen is built from the new data, which has no web login URL.
        View form = openCompanyAccount(activity);
        View signIn = form.findViewById(R.id.login_button);
        // getGlobalVisibleRect is false when the button is wholly off screen; the tall display
        // from @Config is what lets it fit.
        assertTrue(signIn.getGlobalVisibleRect(new Rect()));
        Phone.tap(signIn);
        assertEquals("Enter your login", ((TextInputLayout) form.findViewById(R.id.input_layout_login)).getError().toString());
        ((EditText) form.findViewById(R.id.input_login)).setText("staff@company.example");
        ((EditText) form.findViewById(R.id.input_password)).setText("kiosk1");
        Phone.tap(signIn);
        Phone.waitFor(() -> corporateData.getSignedInCorporateAccount().isAccountSignedIn(), 10_000);
        // The form's sign-in goes through loginToKiosk with the login typed into the field.
        assertEquals("staff@company.example", server.calls("loginToKiosk").get(0).get("login"));
    }

    /** Taps the home's company button; the company account screen once it shows. */
    private static View openCompanyAccount(MainActivity activity) {
        // Uses the home-button helper of EditorSubscriptionFragmentTest, finding the screen by its
        // fragment tag.
        return EditorSubscriptionFragmentTest.fromHomeScreenButton(activity, R.id.action_corporate, "corporate_connection_fragment");
    }

    /**
     * The most recent call; fails with an index error if the service was never called.
     */
    private Map<String, String> lastCall(String webService) {
        List<Map<String, String>> calls = server.calls(webService);
        return calls.get(calls.size() - 1);
    }
}
