/*
 * Signs the user into a corporate account through a web service, either with a login and password
 * or with a profile, and reports a user-facing message to an optional callback. Both request kinds
 * share one response handler, which reads the login, password and profile fields kept from the
 * last request. On a server error while an account is signed in, all accounts are signed out. On a
 * network error, the handler tries an offline match against stored accounts. Every change to the
 * sign-in state posts a CorporateLoginEvent on the default EventBus, and the callback is held
 * weakly so this manager never keeps it alive.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class used for connecting to corporate API
 */
public class CorporateLoginManager extends ContextWrapper {

    /**
     * Receives the text to show the user when a connection attempt ends in success or failure.
     */
    public interface CorporateLoginManagerCallback {
        void connectedToCorporateWithMessage(String messageWhenConnected);
        void failedToConnectWithMessage(String messageWhenConnectionFailed);
    }

    /**
     * Shared handler whose CorporateData is read and changed by every response path.
     */
    private SecureDataHandler secureDataHandler;
    /**
     * Each use calls get() and checks for null, because the referent can be cleared at any time or
     * never set.
     */
    private WeakReference<CorporateLoginManagerCallback> corporateLoginManagerCallbackWeakReference;
    /**
     * The login, password and profile fields keep the last request's values and are never cleared,
     * so if both kinds of request have been made, the credentials win in parseWebServiceResponse.
     */
    private String login;
    private String password;
    private String profile;

    /**
     * Constructor of the manager.
     *
     * @param base The current context.
     */
    public CorporateLoginManager(Context base) {
        super(base);
        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // An empty reference lets later get() calls return null instead of needing a null check on
        // the field itself.
        this.corporateLoginManagerCallbackWeakReference = new WeakReference<>(null);
    }

    public void setCorporateLoginManagerCallback(CorporateLoginManagerCallback callback) {
        this.corporateLoginManagerCallbackWeakReference = new WeakReference<>(callback);
    }

    public void connectToCorporate(String login, String password) {
        // Empty input returns without any request or callback, so the caller gets no failure
        // message.
        if (Utils.isEmptyString(login) || Utils.isEmptyString(password)) {
            return;
        }
        // Stored before the call because onNetworkError and parseWebServiceResponse read these
        // fields later, not the request parameters.
        this.login = login;
        this.password = password;

        Map<String, String> params = new HashMap<>();
        params.put("login", login);
        params.put("password", password);

        // No task code is set, so the shared handler cannot tell a login response from a profile
        // response.
        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(),
                AppParameters.LOGIN_TO_CORPORATE_URL)
                .withParameters(params)
                .responseCallback(webserviceProxyCallback)
                .build()
                .callWebservice();
    }

    public void connectToCorporateByProfile(String profile) {
        // As with credentials, an empty profile is ignored silently.
        if (Utils.isEmptyString(profile)) {
            return;
        }
        this.profile = profile;

        Map<String, String> params = new HashMap<>();
        params.put("profile", profile);

        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(),
                AppParameters.LOGIN_TO_CORPORATE_BY_PROFILE_URL)
                .withParameters(params)
                .responseCallback(webserviceProxyCallback)
                .build()
                .callWebservice();
    }

    /**
     * Shared by both connect methods; its methods reach the outer fields and Context methods such
     * as getString.
     */
    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {

        @Override
        public void onJSONObjectReturned(int taskCode, boolean isFetchDataRefreshed, JSONObject jsoNobject) {
            try {
                // A JSONException is only logged, and then no callback is invoked.
                parseWebServiceResponse(jsoNobject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceError(int taskCode, JSONObject jsoNobject) {
            // Falls back to the support message unless the server sends a non-empty errorMessage;
            // for example, {"errorMessage":""} keeps the default.
            String messageWhenConnectionFailed = getString(R.string.error_contact_support);
            String errorMessage = jsoNobject.optString("errorMessage");
            if (!Utils.isEmptyString(errorMessage)) {
                messageWhenConnectionFailed = errorMessage;
            }
            CorporateData.CorporateAccount signedInCorporateAccount = secureDataHandler.getCorporateData().getSignedInCorporateAccount();
            // A rejected request ends any current session, and the event lets the rest of the app
            // react to the sign-out.
            if (signedInCorporateAccount.isAccountSignedIn()) {
                secureDataHandler.getCorporateData().signOutAllCorporateAccounts();
                EventBus.getDefault().post(new CorporateLoginEvent());
            }
            if (corporateLoginManagerCallbackWeakReference.get() != null) {
                corporateLoginManagerCallbackWeakReference.get().failedToConnectWithMessage(messageWhenConnectionFailed);
            }
        }

        @Override
        public void onNetworkError(int taskCode, int errorCode) {
            CorporateData corporateData = secureDataHandler.getCorporateData();
            boolean accountFound = false;
            // Offline fallback: an account matches when the logins are equal ignoring case and the
            // passwords are exactly equal, so "Ab@x" matches a stored "ab@x". After a profile-only
            // request, login is null and nothing matches.
            for (CorporateData.CorporateAccount account : corporateData.getCorporateAccountsList()) {
                if (login != null && TextUtils.equals(account.getCorporateLogin().toLowerCase(), login.toLowerCase())
                        && TextUtils.equals(account.getCorporatePassword(), password)) {
                    // Returns with no callback at all when the matching account is already signed
                    // in.
                    if (account.isAccountSignedIn()) {
                        return;
                    }

                    accountFound = true;
                    corporateData.signInCorporateAccount(account);
                    // Session protection follows the same app setting as in the online path.
                    corporateData.setSessionProtectionEnabled(AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED);
                    EventBus.getDefault().post(new CorporateLoginEvent());
                    if (corporateLoginManagerCallbackWeakReference.get() != null) {
                        corporateLoginManagerCallbackWeakReference.get().connectedToCorporateWithMessage(getString(R.string.corporate_sign_in_successful));
                    }
                    // Only the first matching account is signed in.
                    break;
                }
            }

            if (!accountFound) {
                String errorMessage = getString(R.string.error_contact_support);
                // Picks the no-network message only when reachability fails; otherwise the generic
                // support message is shown.
                if (!Utils.isNetworkReachable(getBaseContext())) {
                    errorMessage = getString(R.string.error_no_network);
                }
                if (corporateLoginManagerCallbackWeakReference.get() != null) {
                    corporateLoginManagerCallbackWeakReference.get().failedToConnectWithMessage(errorMessage);
                }
            }
        }

        // Signs in through the currently signed-in account object, updating it in place rather
        // than picking a stored account.
        private void parseWebServiceResponse(JSONObject jsoNobject) throws JSONException {
            CorporateData corporateData = secureDataHandler.getCorporateData();
            CorporateData.CorporateAccount signedInCorporateAccount = corporateData.getSignedInCorporateAccount();
            String corporateToken = jsoNobject.optString("kioskUserToken");
            // A response without a token ends here, and the callback is not told anything.
            if (Utils.isEmptyString(corporateToken)) {
                return;
            }

            // If the token equals the current one, the account is left as is, but the success
            // callback below still fires.
            if (!TextUtils.equals(corporateToken, signedInCorporateAccount.getCorporateToken())) {
                // Credentials take precedence; the profile is used only when login or password is
                // empty.
                if (!Utils.isEmptyString(login) && !Utils.isEmptyString(password)) {
                    signedInCorporateAccount.setCorporateCredentials(login, password);
                } else if (!Utils.isEmptyString(profile)) {
                    signedInCorporateAccount.setCorporateProfile(profile);
                }
                signedInCorporateAccount.setCorporateToken(jsoNobject.getString("kioskUserToken"));
                corporateData.signInCorporateAccount(signedInCorporateAccount);
                corporateData.setSessionProtectionEnabled(AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED);
                EventBus.getDefault().post(new CorporateLoginEvent());
            }
            // Uses the server's message if it is present, or the built-in success text otherwise.
            String messageWhenConnected = jsoNobject.optString("message");
            if (Utils.isEmptyString(messageWhenConnected)) {
                messageWhenConnected = getString(R.string.corporate_sign_in_successful);
            }
            if (corporateLoginManagerCallbackWeakReference.get() != null) {
                corporateLoginManagerCallbackWeakReference.get().connectedToCorporateWithMessage(messageWhenConnected);
            }
        }
    };
}
