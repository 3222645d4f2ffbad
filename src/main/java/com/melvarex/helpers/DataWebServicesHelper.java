/*
 * Runs the chain of web service calls that loads application data and content, and handles every
 * response in one callback, told apart by task code. The application data response comes first. It
 * then starts the editor subscription login, the corporate auto-connect and the content IDs
 * request, and picks between fetching missing overview content and checking cached issues for
 * updates. The flags isFetchDataRefreshed, corporateLoginStateChanged and
 * oneTimeStartupOperationsCompleted choose that branch. When parsing creates issues, the loaded
 * issues list is saved encrypted to private storage and the callback is asked to apply updates to
 * issues on storage. setV4MigrationManager must be called before a refreshed application data
 * response arrives, because the overview ID collection reads it.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.melvarex.JSONParsers.FetchContentIdsJSONParser;
import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.JSONParsers.FetchDataJSONParser;
import com.melvarex.events.ContentIdListLoadedEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.fcad.R;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CorporateData;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.pelrilin.kabibi.GenericMagDataHolder;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to perform various web service querying operations, including per-app operations as well as corporate
 * and subscription specific operations.
 */
class DataWebServicesHelper extends ContextWrapper implements WebserviceProxy.WebserviceProxyCallback {

    /**
     * Task codes only route responses in onJSONObjectReturned; they need to be distinct from each
     * other, not any particular value.
     */
    private static final int APPLICATION_DATA_TASK_CODE = 129;
    private static final int CHECK_CONTENT_UPDATE_TASK_CODE = 251;
    private static final int FETCH_CONTENT_TASK_CODE = 231;
    private static final int CONTENT_IDS_LIST_TASK_CODE = 920;
    private static final int OVERVIEW_CONTENT_LIST_TASK_CODE = 139;
    protected static final String LOADED_ISSUES_LIST_FILE_NAME = "content_list";

    private GenericMagDataHolder genericMagDataHolder;
    private SecureDataHandler secureDataHandler;
    private LocalStorageManager localStorageManager;
    /**
     * Injected by the setter; getContentIdsToFetchForOverview dereferences it, so it must be
     * non-null by then.
     */
    private V4MigrationManager v4MigrationManager;
    /**
     * The manager fields below hold the most recently created managers, so each one stays
     * referenced after its login request is sent.
     */
    private EditorSubscriptionManager editorSubscriptionManager;
    private CorporateLoginManager corporateLoginManager;
    private WeakReference<DataWebServicesHelperCallback> dataWebServicesHelperCallbackWeakReference;
    /**
     * True from a refreshed application data response until overview handling finishes; it makes
     * the overview branch notify even when no new issues were created.
     */
    private boolean isFetchDataRefreshed;
    /**
     * Set from outside and cleared at the end of every application data response, so it affects
     * only the next one.
     */
    private boolean corporateLoginStateChanged;

    /**
     * Flag to indicate that operations performed once at the first startup of the app have been performed.
     */
    private boolean oneTimeStartupOperationsCompleted;

    protected DataWebServicesHelper(Context base) {
        super(base);
        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
        this.localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        this.dataWebServicesHelperCallbackWeakReference = new WeakReference<>(null);
    }

    protected interface DataWebServicesHelperCallback {
        void onOverviewDataLoaded();
        void applyUpdatesToIssuesOnStorage();
    }

    protected void setDataWebServicesHelperCallback(DataWebServicesHelperCallback callback) {
        this.dataWebServicesHelperCallbackWeakReference = new WeakReference<>(callback);
    }

    protected void setV4MigrationManager(V4MigrationManager v4MigrationManager) {
        this.v4MigrationManager = v4MigrationManager;
    }

    /**
     * One-way flag: it can be set but never reset here.
     */
    protected boolean isOneTimeStartupOperationsCompleted() {
        return oneTimeStartupOperationsCompleted;
    }

    protected void setOneTimeStartupOperationsCompleted() {
        oneTimeStartupOperationsCompleted = true;
    }

    protected void notifyCorporateLoginStateChanged() {
        corporateLoginStateChanged = true;
    }

    /**
     * The loosePerformance value is passed on as applyDelayBetweenCalls for the first request
     * only.
     */
    protected void launchDataWebServicesChainCall(boolean loosePerformance) {
        // this operation is always performed before anything else
        requestAppDataParameters(loosePerformance);
    }

    private void requestAppDataParameters(boolean loosePerformance) {
        HashMap<String, String> params = new HashMap<>();
        // The token is added before the request, so a signed-in corporate user gets data for that
        // account.
        addCorporateUserToken(params);

        // The base URL can be overridden by a system property. The response is saved to internal
        // storage and comes back with APPLICATION_DATA_TASK_CODE.
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder,
                System.getProperty("kabibi.backend.url", "https://publisher.example/api53/") + "fetchApplicationData")
                .withParameters(params)
                .responseCallback(this)
                .saveToInternalStorage()
                .applyDelayBetweenCalls(loosePerformance)
                .withTaskCode(APPLICATION_DATA_TASK_CODE)
                .build()
                .callWebservice();
    }

    protected void fetchIssueJSONForContentIds(List<String> contentIds) {
        // Keeps IDs whose issue is not loaded yet and removes duplicates; for example,
        // ["a","b","a"] with "b" loaded becomes ["a"]. An empty result is still sent as "[]".
        List<String> contentIdsToFetch = new ArrayList<>();
        for (String currentContentId : contentIds) {
            Issue contentIdIssue = genericMagDataHolder.getIssueByContentId(currentContentId);
            if (contentIdIssue.isNil()) {
                if (!contentIdsToFetch.contains(currentContentId)) {
                    contentIdsToFetch.add(currentContentId);
                }
            }
        }
        getFetchContentJSONForContentIds(contentIdsToFetch, FETCH_CONTENT_TASK_CODE);
    }

    private void getFetchContentJSONForContentIds(List<String> contentIds, int taskCode) {
        Map<String, String> contentIdsParams = new HashMap<>();
        // IDs travel as one JSON array string, for example ["a","b"] becomes the value ["a","b"]
        // under contentIds.
        contentIdsParams.put("contentIds", new JSONArray(contentIds).toString());
        addCorporateUserToken(contentIdsParams);

        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder,
                AppParameters.FETCH_CONTENT_URL)
                .withParameters(contentIdsParams)
                .responseCallback(this)
                .withTaskCode(taskCode)
                .build()
                .callWebservice();
    }

    /**
     * Checks if corporate user has connected and adds his token to URL request if that is the case.
     *
     * @param params The parameters of the request.
     */
    private void addCorporateUserToken(Map<String, String> params) {
        CorporateData.CorporateAccount signedInCorporateAccount = secureDataHandler.getCorporateData().getSignedInCorporateAccount();
        // The token is sent only for a signed-in account; otherwise the parameter is left out.
        if (signedInCorporateAccount.isAccountSignedIn()) {
            params.put("kioskUserToken", signedInCorporateAccount.getCorporateToken());
        }
    }

    @Override
    public void onJSONObjectReturned(int taskCode, boolean isFetchDataRefresh, JSONObject jsoNobject) {
        // Application data response: parse it, then start every follow-up request of the chain.
        if (taskCode == APPLICATION_DATA_TASK_CODE) {
            try {
                FetchDataJSONParser.parseJson(jsoNobject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            initSASConfigurationIfAvailable();
            // after having fetched application data parameters, next step is to fetch content IDs
            // and corporate and editor subscription data
            requestEditorSubscriptionData();
            requestCorporateData();
            // A fresh response (isFetchDataRefresh true) requests content IDs with no delay;
            // otherwise the delay between calls applies.
            getContentIdsListJSONWithDelay(!isFetchDataRefresh);
            // Kept for the OVERVIEW_CONTENT_LIST_TASK_CODE branch, which runs later in a separate
            // response.
            isFetchDataRefreshed = isFetchDataRefresh;

            if (isFetchDataRefresh) {
                // if data has been refreshed, we need to retrieve the new issues added to the overview
                List<String> contentIdsToFetchForOverview = getContentIdsToFetchForOverview();
                // When nothing is missing, the overview is reported loaded and the update check
                // starts at once, with no delay.
                if (contentIdsToFetchForOverview.isEmpty()) {
                    // all displayed issues are already loaded, there is no need to fetch overview, we can just check for updates directly
                    if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                        dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
                    }
                    isFetchDataRefreshed = false;
                    checkUpdateForCachedIssuesWithMinDelayApplied(false);
                } else {
                    // The overview branch of this method continues the flow when this response
                    // arrives.
                    getFetchContentJSONForContentIds(contentIdsToFetchForOverview, OVERVIEW_CONTENT_LIST_TASK_CODE);
                }
                // Splash images are checked only when application data was refreshed.
                downloadSplashScreenImagesIfUpdated();
            } else if (oneTimeStartupOperationsCompleted && !(AppParameters.IS_APPLICATION_A_CORPORATE && corporateLoginStateChanged)) {
                // in case the overview data from this launch is the same as on the last launch,
                // we can proceed with update checking directly
                checkUpdateForCachedIssuesWithMinDelayApplied(true);
            } else {
                // in this case startup operations are not completed yet or the user connection status
                // to the corporate has changed, so we need to check for updated content
                if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                    // Reached on first startup, or in a corporate app whose login state changed;
                    // the overview is reported loaded and the update check runs with no delay.
                    // When startup is done and no such change happened, the update check instead
                    // runs with the delay.
                    dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
                }
                isFetchDataRefreshed = false;
                checkUpdateForCachedIssuesWithMinDelayApplied(false);
            }
            // Reset on every path, so a login change affects exactly one application data
            // response.
            corporateLoginStateChanged = false;
        } else if(taskCode == CONTENT_IDS_LIST_TASK_CODE) {
            try {
                FetchContentIdsJSONParser.parseJson(jsoNobject);

                // The event is posted only if parsing succeeded; a JSONException skips it.
                EventBus.getDefault().post(new ContentIdListLoadedEvent());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (taskCode == OVERVIEW_CONTENT_LIST_TASK_CODE) {
            boolean issuesCreated = false;
            try {
                issuesCreated = FetchContentJSONParser.parseIssuesList(jsoNobject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // After a refresh, the listeners are notified even when no issue was created, and the
            // flag is cleared so later responses do not notify again.
            if (issuesCreated || isFetchDataRefreshed) {
                if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                    dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
                }
                isFetchDataRefreshed = false;
                // The content list is saved before the callback, so the stored file already
                // reflects the parsed issues.
                storeContentList();
                if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                    dataWebServicesHelperCallbackWeakReference.get().applyUpdatesToIssuesOnStorage();
                }
            }
        } else if (taskCode == FETCH_CONTENT_TASK_CODE || taskCode == CHECK_CONTENT_UPDATE_TASK_CODE) {
            // Direct fetches and update checks share handling; nothing is posted or stored unless
            // the parser reports new entries.
            boolean newEntriesfound = false;
            try {
                newEntriesfound = FetchContentJSONParser.parseIssuesList(jsoNobject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // DataLoadedEvent goes out before storage and the callback run.
            if (newEntriesfound) {
                EventBus.getDefault().post(new DataLoadedEvent());
                storeContentList();
                if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                    dataWebServicesHelperCallbackWeakReference.get().applyUpdatesToIssuesOnStorage();
                }
            }
        }
    }

    /**
     * Looks up the ad SDK by reflection, so the app builds and runs without it; a missing class or
     * method is only logged.
     */
    private void initSASConfigurationIfAvailable() {
        try {
            Class<?> sasConfigClass = Class.forName("com.smartadserver.android.library.util.SASConfiguration");
            Method getSharedInstanceMethod = sasConfigClass.getMethod("getSharedInstance");
            Object sasConfigInstance = getSharedInstanceMethod.invoke(null);
            Method configureMethod = sasConfigClass.getMethod("configure", Context.class, int.class, String.class);
            configureMethod.invoke(sasConfigInstance, getApplicationContext(), AppParameters.SAS_SITE_ID, AppParameters.SAS_BASE_URL);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * If editor subscription is enabled, logs in to editor subscription
     * using saved credentials, using the {@link EditorSubscriptionManager}.
     * If no editor subscription is connected, records the disconnected
     * state as an analytics user property.
     */
    private void requestEditorSubscriptionData() {
        if (!AppParameters.EDITOR_SUBSCRIPTION_ENABLED) {
            return;
        }
        EditorSubscription editorSubscription = secureDataHandler.getActiveEditorSubscription();
        if (editorSubscription.isConnectedToEditor()) {
            editorSubscriptionManager = new EditorSubscriptionManager(genericMagDataHolder);
            editorSubscriptionManager.loginToEditorSubscription(editorSubscription.getEditorSubscriptionLogin(), editorSubscription.getEditorSubscriptionPassword());
        } else {
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_\u00e9diteur", "déconnecté");
        }
    }

    private void requestCorporateData() {
        // Skipped in non-corporate apps and in the round right after a login state change.
        if (!AppParameters.IS_APPLICATION_A_CORPORATE || corporateLoginStateChanged) {
            return;
        }
        CorporateData corporateData = secureDataHandler.getCorporateData();

        // apply the configured auto connect strategy to the stored corporate data
        if (AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.DISABLED) {
            // Any strategy other than DISABLED or ENABLED leaves the stored auto-connect flag
            // unchanged.
            corporateData.setAutoConnectEnabled(false);
        } else if (AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.ENABLED) {
            corporateData.setAutoConnectEnabled(true);
        }

        CorporateData.CorporateAccount signedInCorporateAccount = corporateData.getSignedInCorporateAccount();
        // Re-sends the stored credentials of the signed-in account; CorporateLoginManager then
        // updates the token if the server returns a new one.
        if (corporateData.isAutoConnectEnabled() && signedInCorporateAccount.isAccountSignedIn()) {
            corporateLoginManager = new CorporateLoginManager(genericMagDataHolder);
            corporateLoginManager.connectToCorporate(signedInCorporateAccount.getCorporateLogin(), signedInCorporateAccount.getCorporatePassword());
        }
    }

    /**
     * Gets all content ids requested by overview, stored issues and migrated content that are not loaded yet.
     */
    private List<String> getContentIdsToFetchForOverview() {
        ArrayList<String> contentIds = new ArrayList<>();
        // Gathers IDs from headline entries, rubric previews, issues on storage and migrated
        // content, in that order, without duplicates.
        for (OverviewEntry entry : genericMagDataHolder.getOverviewEntries()) {
            if (entry.entryType == OverviewEntry.EntryType.A_LA_UNE) {
                addContentIdIfNotLoaded(contentIds, ((ALaUneEntry) entry).contentId);
            }
            if (entry.entryType == OverviewEntry.EntryType.RUBRIC_PREVIEW) {
                RubricPreviewEntry entry_rubric = (RubricPreviewEntry) entry;
                for (int i = 0; i < entry_rubric.getDisplayedContentIds().size(); i++) {
                    addContentIdIfNotLoaded(contentIds, entry_rubric.getDisplayedContentIds().get(i));
                }
            }
        }
        for (Issue issue : localStorageManager.getOnStorageIssuesList()) {
            addContentIdIfNotLoaded(contentIds, issue.contentId);
        }
        // Throws NullPointerException if setV4MigrationManager was never called.
        for (String contentId : v4MigrationManager.getOnDeviceContentIdsList()) {
            addContentIdIfNotLoaded(contentIds, contentId);
        }
        return contentIds;
    }

    /**
     * Same filter as fetchIssueJSONForContentIds; contains is a linear scan, so the cost grows
     * with the square of the list size.
     */
    private void addContentIdIfNotLoaded(List<String> contentIds, String contentId) {
        Issue contentIdIssue = genericMagDataHolder.getIssueByContentId(contentId);
        if (contentIdIssue.isNil()) {
            if (!contentIds.contains(contentId)) {
                contentIds.add(contentId);
            }
        }
    }

    private void downloadSplashScreenImagesIfUpdated() {
        // Splash URLs are recorded in the system_prefs file, which the splash screen code can
        // read.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("system_prefs", MODE_PRIVATE);

        downloadSplashScreenImageAtURL(preferences, "splash_bk_url", AppParameters.SPLASHSCREEN_BACKGROUND_URL);
        downloadSplashScreenImageAtURL(preferences, "splash_logo_url", AppParameters.SPLASHSCREEN_LOGO_URL);
        if (AppParameters.IS_SIGNATURE_VISIBLE) {
            downloadSplashScreenImageAtURL(preferences, "splash_signature_logo_url", AppParameters.SPLASHSCREEN_SIGNATURE_LOGO_URL);
        } else {
            // The marker value "gone" is stored in place of a URL when the signature is hidden.
            preferences.edit().putString("splash_signature_logo_url", "gone").apply();
        }
    }

    private void downloadSplashScreenImageAtURL(SharedPreferences preferences, String sharedPrefsKey, String sharedPrefsUrl) {
        // An empty URL leaves the stored preference unchanged and downloads nothing.
        if (Utils.isEmptyString(sharedPrefsUrl)) {
            return;
        }
        // The URL is saved before the download, so it is recorded even if fetching fails.
        preferences.edit().putString(sharedPrefsKey, sharedPrefsUrl).apply();
        Uri url = Uri.parse(sharedPrefsUrl);
        String originPathWithoutTimestamp = sharedPrefsUrl.substring(0, sharedPrefsUrl.lastIndexOf('?'));
        long timestamp = Long.parseLong(url.getQueryParameter(new ArrayList<>(url.getQueryParameterNames()).get(0)));
        ImageFetcher fetcher = new ImageFetcher(genericMagDataHolder, originPathWithoutTimestamp, timestamp, Bitmap.CompressFormat.PNG);
        // The fetcher is keyed by path and timestamp, and loadImage is skipped when
        // isImageDownloaded reports true.
        if (!fetcher.isImageDownloaded()) {
            fetcher.loadImage();
        }
    }

    /**
     * Stores loaded issues data in private storage, in a JSON format in file content_list.
     */
    private void storeContentList() {
        // Serializes every loaded issue, not only the new ones, so the file replaces the whole
        // list each time.
        JSONArray contentsArray = new JSONArray();
        for (Issue issue : genericMagDataHolder.getLoadedIssuesList()) {
            JSONObject jsoNobject = issue.parseToJSON();
            contentsArray.put(jsoNobject);
        }

        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder,
                LOADED_ISSUES_LIST_FILE_NAME, contentsArray.toString(), null);
    }

    /**
     * Despite the name, a delay is applied only when loosePerformance is true; the request lists
     * the rubric IDs of the overview's rubric previews.
     */
    private void getContentIdsListJSONWithDelay(boolean loosePerformance) {
        List<String> rubricIds = new ArrayList<>();
        for (OverviewEntry entry : genericMagDataHolder.getOverviewEntries()) {
            if (entry.entryType != OverviewEntry.EntryType.RUBRIC_PREVIEW) {
                continue;
            }
            RubricPreviewEntry entry_rubric = (RubricPreviewEntry) entry;
            rubricIds.add(entry_rubric.rubricId);
        }
        Map<String, String> contentIdsParams = new HashMap<>();
        contentIdsParams.put("rubricIds", new JSONArray(rubricIds).toString());
        addCorporateUserToken(contentIdsParams);

        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder,
                AppParameters.FETCH_CONTENT_IDS_LIST_URL)
                .withParameters(contentIdsParams)
                .saveToInternalStorage()
                .applyDelayBetweenCalls(loosePerformance)
                .responseCallback(this)
                .withTaskCode(CONTENT_IDS_LIST_TASK_CODE)
                .build()
                .callWebservice();
    }

    /**
     * IDs and timestamps are sent as parallel arrays matched by index; for example, issues a@10
     * and b@20 give contentIds ["a","b"] and contentTs [10,20].
     */
    protected void checkUpdateForCachedIssuesWithMinDelayApplied(boolean loosePermormance) {
        List<String> contentIds = new ArrayList<>();
        List<Long> contentTimestamps = new ArrayList<>();
        for (Issue issue : genericMagDataHolder.getLoadedIssuesList()) {
            contentIds.add(issue.contentId);
            contentTimestamps.add(issue.issueTimestamp);
        }
        Map<String, String> contentIdsParams = new HashMap<>();
        contentIdsParams.put("contentIds", new JSONArray(contentIds).toString());
        contentIdsParams.put("contentTs", new JSONArray(contentTimestamps).toString());
        addCorporateUserToken(contentIdsParams);

        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder,
                AppParameters.CHECK_CONTENT_UPDATE_URL)
                .withParameters(contentIdsParams)
                .withTaskCode(CHECK_CONTENT_UPDATE_TASK_CODE)
                .applyDelayBetweenCalls(loosePermormance)
                .responseCallback(this)
                .build()
                .callWebservice();
    }

    protected void sendRegistrationToServer(String registrationId) {
        if (AppParameters.PUSH_DISABLED) {
            return;
        }
        // Send the registration ID to the server
        if (!Utils.isEmptyString(registrationId)) {
            // No callback or task code is set, so the server's reply is not handled.
            Map<String, String> params = new HashMap<>();
            params.put("regId", registrationId);
            new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder,
                    AppParameters.REGISTER_TO_PUSH_URL)
                    .withParameters(params)
                    .build()
                    .callWebservice();
        }
    }

    /**
     * Service errors on any task are ignored, so a failed step ends the chain without a message.
     */
    @Override
    public void onServiceError(int taskCode, JSONObject jsoNobject) {
    }

    @Override
    public void onNetworkError(int taskCode, int errorCode) {
        // network is obviously not available at the moment for fetching application data
        // we offer the option for the user to retry application data fetching using a persistent dialog
        // but only if no data is available in the loaded overview
        if (getBaseContext() == null || taskCode != APPLICATION_DATA_TASK_CODE || errorCode != WebserviceProxy.NETWORK_ERROR) {
            return;
        }
        // The retry dialog appears only when there is no overview to show yet.
        if (genericMagDataHolder.getOverviewEntries().isEmpty()) {
            // The dialog is posted to the main looper because this callback may not run on the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PersistentDialog persistentDialog = PersistentDialog.newInstance(getBaseContext(), genericMagDataHolder.getString(R.string.app_name), genericMagDataHolder.getString(com.pelrilin.kabibi.R.string.internet_first_launch), com.pelrilin.kabibi.R.string.retry);
                    persistentDialog.showDialog(getBaseContext());
                    persistentDialog.setPositiveAction(new Runnable() {
                        @Override
                        public void run() {
                            // Retry restarts the whole chain without the delay between calls.
                            launchDataWebServicesChainCall(false);
                        }
                    });
                }
            });
        }
    }
}
