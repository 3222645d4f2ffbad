/*
 * Opens the search tab and checks its title and the URL its web view loaded. It then recomputes
 * the URL's request token from the URL's own query values, calling the controller's private token
 * methods through reflection, and compares the result with the token the app sent.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** The protected web search tab: the search site's URL, signed, loaded in the tab's web view. */
@RunWith(RobolectricTestRunner.class)
public class MCSearchFragmentTest {

    @Rule
    public final Phone.Backend backend = new Phone.Backend();

    @Test
    public void searchTabLoadsTheSignedSearchUrl() throws Exception {
        MainActivity main = Phone.launchToHomeScreen();
        Phone.tap(main.findViewById(R.id.action_search_tab));
        // Polls the main container until the search fragment has replaced the previous one.
        // findFragmentById is called twice so the lambda returns the fragment itself.
        Fragment tab = Phone.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)
                instanceof MCSearchFragment ? main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) : null, 5_000);
        assertEquals("Search", ((Toolbar) tab.getView().findViewById(R.id.toolbar)).getTitle().toString());

        WebView webView = tab.getView().findViewById(R.id.web_view);
        // Robolectric's WebView shadow records the last URL passed to loadUrl.
        Uri url = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertTrue(url.toString(), url.toString().startsWith(backend.baseUrl() + "pages/search.html?randomString="));
        // Nobody signs in during this test, so the URL carries NONE.
        assertEquals("NONE", url.getQueryParameter("subscriptionType"));

        // The token: the native base token of the request's values, hashed, then keyed with
        // the native secret of the URL's protocol (MC_V2, index 1).
        Method baseToken = WebWidgetController.class.getDeclaredMethod("getBaseToken", String.class, String.class, String.class, String.class);
        Method secret = WebWidgetController.class.getDeclaredMethod("getMCURLSecret", int.class);
        // Both methods are private, so access must be opened before invoke.
        baseToken.setAccessible(true);
        secret.setAccessible(true);
        // The methods are static, so invoke gets null as its target. The timestamp and random
        // string are read back from the loaded URL, so the recomputed hash uses the same inputs
        // the app signed.
        String base = (String) baseToken.invoke(null, AppParameters.APP_ID, url.getQueryParameter("requestTimestamp"),
                url.getQueryParameter("randomString"), "NONE");
        assertEquals(Utils.HMAC(Utils.sha1(base), (String) secret.invoke(null, 1)), url.getQueryParameter("requestToken"));
    }
}
