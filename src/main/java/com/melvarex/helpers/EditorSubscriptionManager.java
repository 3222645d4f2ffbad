/*
 * Logs the user into an editor subscription through a web service and records the outcome in the
 * shared SecureDataHandler store. loginToEditorSubscription keeps the credentials and sends them.
 * On success, the response callback parses subscription periods and issue ids into the active
 * subscription, marks it connected and saves it. It posts an UnlockContentEvent only when access
 * changed. A service error logs out a subscription that is already connected. Both error paths and
 * the success path report to an optional callback that is held weakly. logoutEditorSubscription
 * clears the connected flag, notifies listeners and saves.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.events.UnlockContentEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscriptionManager extends ContextWrapper
{
    private SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
    /**
     * Starts empty, so results are dropped until a callback is set. The weak reference lets the
     * callback be collected without this manager keeping it alive.
     */
    private WeakReference<EditorSubscriptionManagerCallback> editorSubscriptionManagerCallbackWeakReference = new WeakReference<>(null);
    /**
     * Kept between the request and its response so that a successful parse can store them on the
     * subscription.
     */
    private String login;
    private String password;
    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback()
    {
        @Override
        public void onJSONObjectReturned(int requestType, boolean fromNetwork, JSONObject jsonObject)
        {
            try
            {
                // A JSONException is only printed: no callback fires and saveData is not reached,
                // though any periods already added stay on the in-memory subscription.
                this.parseWebServiceResponse(jsonObject);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceError(int requestType, JSONObject reponse)
        {
            String errorMessage = getString(R.string.error_contact_support);

            // A non-empty errorMessage from the server replaces the generic support message.
            String webserviceError = reponse.optString("errorMessage");
            if (!Utils.isEmptyString(webserviceError))
                errorMessage = webserviceError;

            // A rejected login while connected drops the connection through
            // logoutEditorSubscription, which saves and posts an UnlockContentEvent.
            if (secureDataHandler.getActiveEditorSubscription().isConnectedToEditor())
                logoutEditorSubscription();

            if (editorSubscriptionManagerCallbackWeakReference.get() != null)
                editorSubscriptionManagerCallbackWeakReference.get().failedToConnectWithMessage(errorMessage);
        }

        @Override
        public void onNetworkError(int requestType, int status)
        {
            String errorMessage = getString(R.string.error_contact_support);

            // Unlike a service error, a network failure keeps any existing connection. It only
            // switches to the no-network message when the device is offline.
            if (!Utils.isNetworkReachable(getBaseContext()))
                errorMessage = getString(R.string.error_no_network);

            if (editorSubscriptionManagerCallbackWeakReference.get() != null)
                editorSubscriptionManagerCallbackWeakReference.get().failedToConnectWithMessage(errorMessage);
        }

        private void parseWebServiceResponse(JSONObject jsonObject) throws JSONException
        {
            EditorSubscription activeEditorSubscription = secureDataHandler.getActiveEditorSubscription();
            boolean newContent = false;

            // "rubrics" maps each rubric name to an array of periods. For example,
            // {"news":[{"startDate":…,"endDate":…}]} adds one period tagged news. newContent
            // becomes true if any add reports a change.
            if (jsonObject.has("rubrics"))
            {
                JSONObject rubricsJsonObject = jsonObject.getJSONObject("rubrics");
                // names() returns null for an empty object, so an empty "rubrics" adds no
                // periods.
                JSONArray rubricList = rubricsJsonObject.names();

                for (int i = 0; rubricList != null && i < rubricList.length(); i++)
                {
                    String rubricName = rubricList.getString(i);
                    JSONArray periodListJsonArray = rubricsJsonObject.getJSONArray(rubricName);

                    for (int j = 0; j < periodListJsonArray.length(); j++)
                    {
                        JSONObject periodJsonObject = periodListJsonArray.getJSONObject(j);
                        boolean added = activeEditorSubscription.addSubscriptionPeriod(
                                periodJsonObject.getString("startDate"),
                                periodJsonObject.getString("endDate"),
                                rubricName);
                        newContent = newContent || added;
                    }
                }
            }

            if (jsonObject.has("issues"))
            {
                JSONArray editorContentIds = jsonObject.getJSONArray("issues");
                List<String> contentIds = new ArrayList<>();
                for (int i = 0; i < editorContentIds.length(); i++)
                {
                    String jsonObjectId = editorContentIds.getString(i);
                    contentIds.add(jsonObjectId);
                }

                // The ids are added only when they differ from the currently available list, and
                // any difference counts as new content.
                if (!Utils.compareTwoStringLists(activeEditorSubscription.getAvailableContentIdList(), contentIds))
                {
                    activeEditorSubscription.addDeliveredContentIds(contentIds);
                    newContent = true;
                }
            }

            // The server's message is used when present; an empty one falls back to the localized
            // success text.
            String message = jsonObject.optString("message");
            if (Utils.isEmptyString(message))
                message = getString(R.string.editor_login_successful);

            // Stored only after parsing succeeds, using the fields set by
            // loginToEditorSubscription.
            activeEditorSubscription.setEditorSubscriptionCredentials(login, password);
            activeEditorSubscription.setConnectedToEditor(true);

            String profileJson = jsonObject.optString("profiles");
            if (!Utils.isEmptyString(profileJson))
                activeEditorSubscription.setProfile(profileJson);

            // Saves the periods, ids, credentials and connected flag in one call before any
            // listener is told.
            secureDataHandler.saveData();
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_éditeur", "connecté");
            // on avertit l'application du changement
            if (newContent)
                EventBus.getDefault().post(new UnlockContentEvent());

            if (editorSubscriptionManagerCallbackWeakReference.get() != null)
                editorSubscriptionManagerCallbackWeakReference.get().connectedToEditorSubscriptionWithMessage(message);
        }
    };

    public EditorSubscriptionManager(Context base)
    {
        super(base);
    }

    public void setEditorSubscriptionManagerCallback(EditorSubscriptionManagerCallback editorSubscriptionManagerCallback)
    {
        this.editorSubscriptionManagerCallbackWeakReference = new WeakReference<>(editorSubscriptionManagerCallback);
    }

    /**
     * The fields are set before the request so the asynchronous response can read them. A second
     * call made before the first is answered overwrites them.
     */
    public void loginToEditorSubscription(String login, String password)
    {
        Map<String, String> parameters = new HashMap<>();
        this.login = login;
        this.password = password;
        parameters.put("login", login);
        parameters.put("password", password);

        // The reply arrives through webserviceProxyCallback, which handles success, service errors
        // and network errors.
        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.LOGIN_TO_EDITOR_URL)
                .withParameters(parameters)
                .responseCallback(this.webserviceProxyCallback)
                .build()
                .callWebservice();
    }

    public void logoutEditorSubscription()
    {
        secureDataHandler.getActiveEditorSubscription().setConnectedToEditor(false);
        // The unlock event is also posted on logout, so listeners are told whenever access changes
        // in either direction.
        EventBus.getDefault().post(new UnlockContentEvent());
        AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_éditeur", "déconnecté");
        secureDataHandler.saveData();
    }

    public interface EditorSubscriptionManagerCallback
    {
        void connectedToEditorSubscriptionWithMessage(String message);

        void failedToConnectWithMessage(String errorMessage);
    }
}
