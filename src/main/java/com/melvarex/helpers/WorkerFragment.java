/*
 * Coordinates app startup, content loading, billing and interstitial ads from a retained fragment
 * that other code reaches through a static accessor. On creation it registers for EventBus events
 * and wires four billing callbacks, then waits for secure data to load before starting billing
 * setup and a background init task. That task signs out corporate accounts when auto-connect is
 * off, resolves the issue folder, reloads cached issues and runs migrations, then launches the web
 * service chain. When overview data arrives, the web service callback posts DataLoadedEvent,
 * starts issue migration and, once per run, queries inventory, requests an interstitial and
 * registers the Firebase token. Billing callbacks record purchases in SecureDataHandler, save it,
 * and post UnlockContentEvent or BillingEvent so screens can refresh.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melvarex.billing.AvailableForPurchaseItem;
import com.melvarex.billing.BillingInventoryCallback;
import com.melvarex.billing.BillingManager;
import com.melvarex.billing.BillingPurchaseCallback;
import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscription;
import com.melvarex.billing.QueryDetailsCallback;
import com.melvarex.billing.RestorePurchaseCallback;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.events.PushTokenRefreshedEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.events.WorkerEvent;
import com.melvarex.fcad.FCAdObject;
import com.melvarex.fcad.FCAdObjectListener;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Kept as one shared instance: onCreate and onAttach both store the live fragment in the static
 * field, and setRetainInstance keeps it, with its billing manager and helpers, across
 * configuration changes.
 */
public class WorkerFragment extends Fragment {

    /**
     * Reassigned to the framework-attached instance in onCreate and onAttach, so after attachment
     * getWorkerFragment returns that instance.
     */
    private static WorkerFragment workerFragment;

    /**
     * Set only when the ad JSON callback reports success; stays null until then, and is passed
     * with fcAdObject in DisplayInterstitialEvent.
     */
    private Map<String, String> fcadParameters;
    /**
     * Replaced by a new object on each queryForInterstitial call; the ready callback posts
     * whichever object is current.
     */
    private FCAdObject fcAdObject;

    private GenericMagDataHolder genericMagDataHolder;
    private BillingManager billingManager;
    private SecureDataHandler secureDataHandler;
    private LocalStorageManager localStorageManager;
    private DataWebServicesHelper dataWebServicesHelper;
    private V4MigrationManager v4MigrationManager;

    /**
     * Returns the instance stored by onCreate or onAttach, or creates one lazily when nothing has
     * been stored yet.
     */
    public static WorkerFragment getWorkerFragment() {
        if (workerFragment == null) {
            workerFragment = new WorkerFragment();
        }
        return workerFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        workerFragment = (WorkerFragment) this;

        // Registered before any event could be posted so the @Subscribe methods below receive
        // them; unregistered again in onDestroy.
        EventBus.getDefault().register(this);
        setRetainInstance(true);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // All four callbacks are set here, before startBillingSetup runs inside the loadData
        // callback, so no billing result arrives without a listener.
        billingManager = new BillingManager(getActivity());
        billingManager.setBillingInventoryCallback(billingInventoryCallback);
        billingManager.setQueryPricesCallback(queryDetailsCallback);
        billingManager.setBillingCallback(billingPurchaseCallback);
        billingManager.setRestorePurchaseCallback(restorePurchaseCallback);

        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // Billing setup and the init task are deferred into the Runnable passed to loadData, so
        // they start only once loadData runs it; both go on to read secure data such as corporate
        // accounts and owned items.
        secureDataHandler.loadData(new Runnable() {
            @Override
            public void run() {
                billingManager.startBillingSetup();
                performInitOperations();
            }
        });

        v4MigrationManager = new V4MigrationManager(genericMagDataHolder);
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        dataWebServicesHelper = new DataWebServicesHelper(getActivity());
        // Routes overview-loaded and storage-update notifications back into
        // dataWebServicesHelperCallback below.
        dataWebServicesHelper.setDataWebServicesHelperCallback(dataWebServicesHelperCallback);
        // The helper shares this same migration manager, so migration state stays consistent
        // between the two.
        dataWebServicesHelper.setV4MigrationManager(v4MigrationManager);
    }

    /**
     * Writes the global AppParameters.ISSUE_FILES_PATH. With session protection on and a signed-in
     * corporate account, issue files go in a subfolder named by the MD5 of the lowercased login,
     * so each account's downloads are kept apart; otherwise the base issue path is used. Both
     * callers resolve the path before refreshing the stored issues map.
     */
    private void resolveIssueFilePath() {
        CorporateData corporateData = secureDataHandler.getCorporateData();
        boolean isSessionProtectionEnabled = corporateData.isSessionProtectionEnabled();
        if (isSessionProtectionEnabled && !corporateData.getSignedInCorporateAccount().isNil()) {
            // Lowercasing first makes "User@X" and "user@x" map to the same folder, and matches
            // the hash built in onOverviewDataLoaded for migration.
            String corporateFolder = Utils.md5(corporateData.getSignedInCorporateAccount().getCorporateLogin().toLowerCase());
            AppParameters.ISSUE_FILES_PATH = genericMagDataHolder.getIssueFilePath() + File.separator + corporateFolder;
        } else {
            AppParameters.ISSUE_FILES_PATH = genericMagDataHolder.getIssueFilePath();
        }
    }

    /**
     * This method makes any initialization operation in the background.
     */
    private void performInitOperations() {

        // Runs the init steps in executeAsynchronously, then starts the web service calls from
        // executeOnCompletion once they finish.
        Utils.executeTask(genericMagDataHolder, new TaskDelegate() {

            @Override
            public String executeAsynchronously() {
                CorporateData corporateData = secureDataHandler.getCorporateData();
                boolean isAutoConnectEnabled = corporateData.isAutoConnectEnabled();
                // When auto-connect is disabled, every start signs out all corporate accounts;
                // pending downloads are cancelled only if the sign-out reports success.
                if (!isAutoConnectEnabled) {
                    boolean isSignOutSuccessful = corporateData.signOutAllCorporateAccounts();
                    if (isSignOutSuccessful) {
                        DownloadManager.getDownloadManager().cancelAllDownloads();
                    }
                }

                // Order matters: the path is resolved before stored issues are refreshed, and the
                // cache is reset before the cached content list is read, so on a first run for
                // this version the emptied list adds no issues.
                resolveIssueFilePath();
                localStorageManager.refreshStoredIssuesMap();
                resetAppCachedData();
                fillIssueListWithLocalData();

                // Migration runs after local issues are loaded into the shared holder.
                v4MigrationManager.migrateAppData();
                v4MigrationManager.generateContentIdsList();
                v4MigrationManager.migrateLegacyOwnedContentIds();

                // The result is ignored by executeOnCompletion, so null is enough.
                return null;
            }

            /**
             * If the App has been updated reset the cached data to enforce the
             * first web services call on the first run.
             */
            private void resetAppCachedData() {
                // Skips the reset unless this is the first run for the current version number.
                // That flag is only cleared by saveCurrentVersionNumberToPref, in
                // executeOneTimeAfterStartup or after a restore, so until then the reset repeats
                // on later launches.
                boolean needsCacheReset = genericMagDataHolder.isFirstRunForCurrentVersionNumber();
                if (!needsCacheReset) {
                    return;
                }

                List<Issue> storedIssueList = localStorageManager.getOnStorageIssuesList();
                for (Issue onStorageIssue : storedIssueList) {
                    // A zero timestamp marks each stored issue as stale so the next update check
                    // treats it as changed.
                    onStorageIssue.issueTimestamp = 0L;
                }

                // Overwriting content_list with an empty string makes fillIssueListWithLocalData
                // find nothing and leaves the web service calls to fetch a fresh list.
                GenericFileUtils.saveEncryptedDataInPrivateStorage(genericMagDataHolder, "content_list", "");

                // Clears every entry in system_prefs, not just selected keys.
                genericMagDataHolder.getApplicationContext().getSharedPreferences("system_prefs", Context.MODE_PRIVATE)
                        .edit().clear().apply();
            }

            /**
             * Fill the shared Issue-Map with stored Issues. These objects will
             * be required when the app does not have Internet access (as saved
             * on a first time).
             */
            private void fillIssueListWithLocalData() {
                String localContentListJSON = GenericFileUtils.readEncryptedFileFromInternalStorage(
                        genericMagDataHolder, "content_list");
                // An empty or missing file adds nothing. On a parse error the stack trace is
                // printed and issues added before the bad element stay in the holder.
                if (!Utils.isEmptyString(localContentListJSON)) {
                    try {
                        JSONArray localIssueJSONArray = new JSONArray(localContentListJSON);
                        for (int index = 0; index < localIssueJSONArray.length(); index++) {
                            Issue tempIssueObject = new Issue();
                            tempIssueObject.fillObjectFromJSON(localIssueJSONArray.getJSONObject(index));
                            genericMagDataHolder.addIssue(tempIssueObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void executeOnCompletion(String result) {
                // does not force reload from server
                launchDataWebServicesCalls(false);
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Also records the instance here, so the static accessor points to the attached fragment
        // even if attach runs without a new onCreate.
        workerFragment = (WorkerFragment) this;
    }

    /**
     * @param forceReload replace content list with latest version in the server.
     */
    public void launchDataWebServicesCalls(boolean forceReload) {
        // Download datas from web services in asynchronous way.
        dataWebServicesHelper.launchDataWebServicesChainCall(forceReload);
    }

    public void fetchIssueJSONForContentIds(List<String> contentIdList) {
        dataWebServicesHelper.fetchIssueJSONForContentIds(contentIdList);
    }

    /**
     * Runs on an EventBus background thread. The helper is told about the login change before the
     * web calls are relaunched, and the issue path is resolved before the stored issues map is
     * refreshed; a WorkerEvent with "refresh_library_task" follows when the refresh ends.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCorporateLoginEventReceived(CorporateLoginEvent corporateLoginEvent) {
        dataWebServicesHelper.notifyCorporateLoginStateChanged();
        launchDataWebServicesCalls(false);
        resolveIssueFilePath();
        launchBackgroundTask("refresh_library_task", new Runnable() {
            @Override
            public void run() {
                localStorageManager.refreshStoredIssuesMap();
            }
        });
    }

    /**
     * Launch the task to migrate the appropriate issues, depending of the current mode
     * (Corporate or MAG).
     * Then post an {@link UnlockContentEvent} if issues were moved.
     * @param corporateLoginMD5 if provided, migrate issues for this corporate account. If it is
     *                          an empty String, migrate MAG (Full) app's issues.
     */
    private void startV4IssuesMigration(final String corporateLoginMD5) {
        // An empty corporateLoginMD5 selects the MAG path; any other value selects that corporate
        // account. The boolean result travels as "true" or "false" because TaskDelegate returns a
        // String, and UnlockContentEvent is posted only when issues were actually moved.
        Utils.executeTask(genericMagDataHolder, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                boolean isMagVersion = Utils.isEmptyString(corporateLoginMD5);
                boolean result;
                if (isMagVersion) {
                    v4MigrationManager.migrateMagBookmarks();
                    result = v4MigrationManager.moveMagOwnedIssues();
                } else {
                    v4MigrationManager.migrateCorporateBookmarksForAccount(corporateLoginMD5);
                    result = v4MigrationManager.moveCorporateOwnedIssues(corporateLoginMD5);
                }
                // The stored map is refreshed only after a move, and before the unlock event is
                // posted on completion.
                if (result) localStorageManager.refreshStoredIssuesMap();
                return String.valueOf(result);
            }

            @Override
            public void executeOnCompletion(String result) {
                if (Boolean.parseBoolean(result)) {
                    EventBus.getDefault().post(new UnlockContentEvent());
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPushTokenRefreshed(PushTokenRefreshedEvent tokenRefreshedEvent) {
        dataWebServicesHelper.sendRegistrationToServer(tokenRefreshedEvent.getToken());
    }

    /**
     * Looks the issue up by content id and buys it with that issue's own product id and item type.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPurchaseIssueEventReceived(PurchaseIssueEvent purchaseIssueEvent) {
        String contentId = purchaseIssueEvent.getContentId();
        Issue localIssue = genericMagDataHolder.getIssueByContentId(contentId);
        purchaseItem(localIssue.contentId, localIssue.productId, localIssue.purchaseItemType);
    }

    /**
     * Runs on the main thread and acts only on SUCCESSFUL downloads, skipping unknown issues. The
     * tag name depends on ownership, with one tag for owned issues and another for previews, and
     * both carry the publisher code and content id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent downloadEvent) {
        if (downloadEvent.getDownloadState() == IssueDownloadEvent.DownloadState.SUCCESSFUL) {
            Issue localIssue = genericMagDataHolder.getIssueByContentId(downloadEvent.getIssueContentId());
            if (localIssue.isNil()) return;
            AnalyticTag tag = AnalyticTag.newInstance("\u00e9dition_t\u00e9l\u00e9charg\u00e9e");
            if (!secureDataHandler.isIssueOwned(localIssue)) {
                tag = AnalyticTag.newInstance("preview_t\u00e9l\u00e9charg\u00e9e");
            }
            tag.addParameter("code", localIssue.idForPublisher);
            tag.addParameter("contentId", localIssue.contentId);
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
        }
    }

    /**
     * Reset the timestamps of the loaded issues and check the cached issues for updates.
     */
    public void resetAllCachedIssuesTimestamps() {
        // Zeroing every loaded issue's timestamp makes the following update check treat each
        // cached issue as out of date.
        List<Issue> loadedIssues = genericMagDataHolder.getLoadedIssuesList();
        for (Issue issue: loadedIssues) {
            issue.issueTimestamp = 0L;
        }

        dataWebServicesHelper.checkUpdateForCachedIssuesWithMinDelayApplied(false);

        // The toast is shown only while the fragment has a context, since getString and makeText
        // both need one.
        if (getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.data_reset), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the web service helper's results: overview load completion and the signal to apply
     * updates to stored issues.
     */
    private DataWebServicesHelper.DataWebServicesHelperCallback dataWebServicesHelperCallback = new DataWebServicesHelper.DataWebServicesHelperCallback() {

        // Created once and reused; forwards the Firebase instance token to the server once the
        // token lookup succeeds.
        private OnSuccessListener<InstanceIdResult> onFirebaseInstanceSuccessListener = new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                dataWebServicesHelper.sendRegistrationToServer(instanceIdResult.getToken());
            }
        };

        // Posts DataLoadedEvent on every overview load. Corporate apps then migrate issues for the
        // signed-in account, or MAG issues when no account is signed in. The one-time operations
        // run only while the helper's flag is unset, and the flag is set right after they run.
        @Override
        public void onOverviewDataLoaded() {
            EventBus.getDefault().post(new DataLoadedEvent());
            if (AppParameters.IS_APPLICATION_A_CORPORATE) {
                CorporateData.CorporateAccount corporateAccount = secureDataHandler.getCorporateData().getSignedInCorporateAccount();
                boolean isInCorporateMode = corporateAccount.isAccountSignedIn();
                if (isInCorporateMode) {
                    // Same lowercased MD5 form as the corporate folder in resolveIssueFilePath, so
                    // migration targets that account's folder.
                    String corporateLoginMD5 = Utils.md5(corporateAccount.getCorporateLogin().toLowerCase());
                    startV4IssuesMigration(corporateLoginMD5);
                } else {
                    startV4IssuesMigration("");
                }
            }

            if (dataWebServicesHelper.isOneTimeStartupOperationsCompleted()) {
                return;
            }
            executeOneTimeAfterStartup();
            dataWebServicesHelper.setOneTimeStartupOperationsCompleted();
        }

        private void executeOneTimeAfterStartup() {
            // Only paid apps with billing ready query cached purchases. The result starts the
            // chain onQueryInventoryForManagedItemsFinished, then the subscription query, then a
            // possible history restore.
            if (!AppParameters.IS_APPLICATION_FREE) {
                boolean billingReady = billingManager.isBillingReady();
                if (billingReady) {
                    // Inventory query made to ensure that the managed items and the
                    // subscriptions are stored.
                    billingManager.queryManagedPurchasesFromCache();
                }
            }

            // query for interstitial
            queryForInterstitial();

            // execute one-time operations for Firebase
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(onFirebaseInstanceSuccessListener);

            // Free and corporate apps save the version number here. Other apps save it when a
            // restore finishes, and that restore is forced on the first run for the version by the
            // inventory callback.
            if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_APPLICATION_A_CORPORATE) {
                if (genericMagDataHolder.isFirstRunForCurrentVersionNumber()) {
                    genericMagDataHolder.saveCurrentVersionNumberToPref();
                }
            } else {
                // Paid non-corporate apps run the MAG migration here, once per startup, since
                // onOverviewDataLoaded migrates only for corporate apps.
                startV4IssuesMigration("");
            }
        }

        @Override
        public void applyUpdatesToIssuesOnStorage() {
            // The manager is created before the task and used inside it. The stored map is
            // refreshed only if at least one issue changed, while the WorkerEvent from
            // launchBackgroundTask is posted either way.
            final CheckContentUpdateManager checkContentUpdateManager = new CheckContentUpdateManager(genericMagDataHolder);
            launchBackgroundTask("refresh_library_task", new Runnable() {
                @Override
                public void run() {
                    boolean atLeastOneIssueHasBeenUpdated = false;
                    List<Issue> onStorageIssuesList = localStorageManager.getOnStorageIssuesList();
                    for (Issue issue: onStorageIssuesList) {
                        if (checkContentUpdateManager.refreshLocalIssueData(issue)) {
                            atLeastOneIssueHasBeenUpdated = true;
                        }
                    }

                    if (atLeastOneIssueHasBeenUpdated) {
                        localStorageManager.refreshStoredIssuesMap();
                    }
                }
            });
        }
    };

    /**
     * Callbacks for FCAD interstitials.
     */
    private FCAdObjectListener fcAdObjectListener = new FCAdObjectListener() {

        // Posts the current ad object together with the last successfully received parameters,
        // which may still be null.
        @Override
        public void onFCAdReadyToDisplay() {
            EventBus.getDefault().post(new DisplayInterstitialEvent(fcAdObject, fcadParameters));
        }

        @Override
        public void onFCADJSONReceived(boolean success, Map<String, String> fcadParameterMap) {
            // A failed JSON fetch leaves the previous parameters in place.
            if (success) {
                fcadParameters = fcadParameterMap;
            }
        }
    };

    /**
     * Decides whether a purchase history restore is needed across two chained queries. The flag
     * set by the managed items step is read by the subscription step and reset after the history
     * query is launched.
     */
    private BillingInventoryCallback billingInventoryCallback = new BillingInventoryCallback() {

        boolean restorePurchasesNeeded = false;

        @Override
        public void onQueryInventoryForManagedItemsFinished(final List<String> inAppPurchasedSubs) {
            // Corporate apps never force a restore on a first run; other apps always restore once
            // per new version.
            if (!AppParameters.IS_APPLICATION_A_CORPORATE && genericMagDataHolder.isFirstRunForCurrentVersionNumber()) {
                // First run for this version: restore purchases.
                restorePurchasesNeeded = true;
            }

            List<String> managedItemsProductIds = secureDataHandler.getAllManagedItems();
            // Any store item missing from the local list triggers a restore. For example, local
            // [a] and store [a, b] give true; an empty store list passes containsAll and adds no
            // reason.
            if (!restorePurchasesNeeded && !managedItemsProductIds.containsAll(inAppPurchasedSubs)) {
                // If there are some new items that were found and were not already registered
                // inside the app, there's a sync mismatch (item is not found but it is present).
                restorePurchasesNeeded = true;
            }

            // Attempt a query for subscriptions to check further if subscription sync is needed.
            // The next decisions are made in the callback.
            billingManager.querySubPurchasesFromCache();
        }

        @Override
        public void onQueryInventoryForSubscriptionsFinished(final Map<String, String> activeSubscriptions) {
            // When registered purchases are ignored and the store reports no active subscriptions,
            // local subscriptions are cleared; saving and the unlock event happen only if clearing
            // removed something.
            if (AppParameters.IGNORE_REGISTERED_PURCHASES && activeSubscriptions.isEmpty()) {
                // Reset all locally-registered subscriptions if the pref-owned data should be reset
                // AND if the returned subscription query is empty.
                boolean subscriptionsOwnedListCleared = secureDataHandler.clearPurchasedSubscriptionsHistory();
                if (subscriptionsOwnedListCleared) {
                    secureDataHandler.saveData();
                    EventBus.getDefault().post(new UnlockContentEvent());
                }
            }
            Set<Map.Entry<String, String>> subEntrySet = activeSubscriptions.entrySet();
            for (Map.Entry<String, String> entry: subEntrySet) {
                // Once a restore is already required, there is nothing more to check.
                if (restorePurchasesNeeded) {
                    // Exit the loop if there's at least one subscription to be restored.
                    break;
                }

                // Restore purchases if the subscription wasn't registered locally.
                boolean restoreNeeded = !isSubscriptionRestored(entry.getKey());
                if (restoreNeeded) {
                    restorePurchasesNeeded = true;
                    break;
                }

                // There may be cases where the new order ID differs from the locally saved one.
                // This may need syncing.
                PurchasedSubscription purchasedSubscription = secureDataHandler.getPurchasedSubscriptionByProductId(entry.getKey());
                // A restore is needed only for an auto-renewing local subscription that has
                // expired or whose saved order id differs from the store's. For example, local
                // order "A" against store "B" needs a restore, while a non-renewing subscription
                // never triggers one here.
                boolean requiresRestoreSync = ((
                        !purchasedSubscription.isNil() // subscription item exists
                                && (
                                !purchasedSubscription.isSubscriptionStillValid() // subscription expired
                                        || !TextUtils.equals(entry.getValue(), purchasedSubscription.getOrderId()) // different orders
                        )
                ) && purchasedSubscription.isAutoRenewing());
                if (requiresRestoreSync) {
                    restorePurchasesNeeded = true;
                    break;
                }
            }

            // Reset after launching the history query so the next inventory check starts from
            // false.
            if (restorePurchasesNeeded) {
                billingManager.queryPurchaseHistory();
                restorePurchasesNeeded = false; // reset value until next run.
            }
        }

        // Linear search by product id; TextUtils.equals treats two nulls as equal.
        private boolean isSubscriptionRestored(String productId) {
            List<PurchasedSubscription> allPurchasedSubscriptions = secureDataHandler.getAllPurchasedSubscriptions();
            for (PurchasedSubscription purchasedSubscription: allPurchasedSubscriptions) {
                if (TextUtils.equals(purchasedSubscription.getProductId(), productId)) return true;
            }
            return false;
        }
    };

    /**
     * Listeners for fetching the prices of the inventory.
     */
    private QueryDetailsCallback queryDetailsCallback = new QueryDetailsCallback() {

        // Builds a price map for every item and a trial-period map for subscriptions only, so a
        // subscription with a 7-day trial plus one in-app item give two prices and one trial
        // entry. An update counts if either map reports a change.
        @Override
        public void onQueryProductIdDetailsResponse(List<AvailableForPurchaseItem> availableItems) {
            boolean updateObtained = false;
            if (!availableItems.isEmpty()) {
                // Fill the map with the items
                Map<String, String> productIdToPriceMap = new HashMap<>();
                Map<String, Integer> productIdToTrialPeriodsMap = new HashMap<>();
                for (AvailableForPurchaseItem item : availableItems) {
                    productIdToPriceMap.put(item.getProductId(), item.getPrice());
                    if (item.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION) {
                        productIdToTrialPeriodsMap.put(item.getProductId(), item.getTrialPeriodInDays());
                    }
                }
                updateObtained = secureDataHandler.addPricesToMap(productIdToPriceMap);
                boolean subsUpdated = secureDataHandler.addTrialPeriodsToMap(productIdToTrialPeriodsMap);
                if (subsUpdated) updateObtained = true;
            }

            // Always send the event in order to notify the caller that the query finished.
            EventBus.getDefault().post(new QueryPriceResultEvent(updateObtained));
        }
    };

    /**
     * Listeners for purchase events.
     */
    private BillingPurchaseCallback billingPurchaseCallback = new BillingPurchaseCallback() {
        // The product id is stored as a managed item, the unlock event is posted, and the data is
        // then saved before the purchase tag is sent.
        @Override
        public void onItemPurchaseSuccess(String contentId, String productId) {
            secureDataHandler.addManagedItem(productId);
            EventBus.getDefault().post(new UnlockContentEvent());
            secureDataHandler.saveData();
            sendIssuePurchasedTag(contentId);
        }

        @Override
        public void onVerificationStarted() {
            // new Handler() binds to the calling thread's Looper, so the callback must arrive on a
            // looper thread; the event is posted 300 ms later.
            final int DELAY = 300;

            // Post the verification started event with a 0.3s delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.VERIFICATION_STARTED));
                }
            }, DELAY);
        }

        // Consumed items are recorded by content id through addOwnedItemId, unlike managed items,
        // which are recorded by product id.
        @Override
        public void onConsumptionFinished(String contentId) {
            secureDataHandler.addOwnedItemId(contentId);
            EventBus.getDefault().post(new UnlockContentEvent());
            secureDataHandler.saveData();
            sendIssuePurchasedTag(contentId);
        }

        // Issues not found in the holder are skipped, so no tag is sent for them.
        private void sendIssuePurchasedTag(String contentId) {
            Issue issue = genericMagDataHolder.getIssueByContentId(contentId);
            if (issue.isNil()) return;
            AnalyticTag tag = AnalyticTag.newInstance("\u00e9dition_achet\u00e9e");
            tag.addParameter("productId", issue.productId);
            tag.addParameter("contentId", issue.contentId);
            tag.addParameter("code", issue.idForPublisher);
            tag.addParameter("nom", issue.issueName);
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
        }

        // The subscription is stored, content unlocked and the data saved before the tag is sent
        // with the product id.
        @Override
        public void onSubscribedForAPeriod(PurchasedSubscription purchasedSubscription) {
            secureDataHandler.addStorePurchasedSubscription(purchasedSubscription);
            EventBus.getDefault().post(new UnlockContentEvent());
            secureDataHandler.saveData();

            AnalyticTag tag = AnalyticTag.newInstance("abonnement_souscrit");
            tag.addParameter("productId", purchasedSubscription.getProductId());
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
        }

        // The error code is set on the event right away, and the event is posted 400 ms later on
        // the calling thread's Looper.
        @Override
        public void onPurchaseFailure(final int responseCode) {
            final int DELAY = 400;

            // Post the failed purchase event after a short delay.
            final BillingEvent billingEvent = new BillingEvent(BillingEvent.Type.PURCHASE_FAILED);
            billingEvent.setErrorCode(responseCode);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    EventBus.getDefault().post(billingEvent);
                }
            }, DELAY);
        }
    };

    private RestorePurchaseCallback restorePurchaseCallback = new RestorePurchaseCallback() {
        // Each list is added only when non-empty, and unlock plus save happen only if an add
        // reported new data. For example, two already known items and no subscriptions post no
        // unlock, set the non-subscribed property and send RESTORE_SUCCESS with counts 2 and 0.
        // Saving the version number ends the first-run restore trigger.
        @Override
        public void onRestorePurchasesFinished(List<PurchasedSubscription> subscriptions, List<String> managedItemIdsList) {
            // New subs and managed items may be added during a restore.
            boolean postUnlockContentEvent = false;

            // Add all purchased subscriptions & managed items
            if (!managedItemIdsList.isEmpty()) {
                boolean isNowManagedItem = secureDataHandler.addManagedItemsList(managedItemIdsList);
                if (isNowManagedItem) {
                    postUnlockContentEvent = true;
                }
            }

            if (!subscriptions.isEmpty()) {
                boolean isNowStorePurchasedSubscription = secureDataHandler.addStorePurchasedSubscriptionList(subscriptions);
                if (isNowStorePurchasedSubscription) {
                    postUnlockContentEvent = true;
                }
            }

            String abonneStoreFlag = subscriptions.isEmpty() ? "non_abonn\u00e9" : "abonn\u00e9";
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonn\u00e9_store", abonneStoreFlag);

            if (postUnlockContentEvent) {
                EventBus.getDefault().post(new UnlockContentEvent());
                secureDataHandler.saveData();
            }

            BillingEvent restoreEvent = new BillingEvent(BillingEvent.Type.RESTORE_SUCCESS);
            restoreEvent.setRestoreData(managedItemIdsList.size(), subscriptions.size());

            EventBus.getDefault().post(restoreEvent);

            if (genericMagDataHolder.isFirstRunForCurrentVersionNumber()) {
                // Save new shared preference value to indicate that the sync was done.
                genericMagDataHolder.saveCurrentVersionNumberToPref();
            }
        }

        // Posted immediately, unlike purchase failures, which are delayed.
        @Override
        public void onRestorePurchasesFailed(final int responseCode) {
            // Send a Billing Event as a purchase history restore failure
            final BillingEvent billingEvent = new BillingEvent(BillingEvent.Type.RESTORE_FAILED);
            billingEvent.setErrorCode(responseCode);
            EventBus.getDefault().post(billingEvent);
        }
    };

    /**
     * Launch the query of prices for subscriptions.
     * @param subscriptionList the ID's as List of String
     */
    public void queryDetailsForSubscriptions(List<String> subscriptionList) {
        // Results arrive in queryDetailsCallback, which stores prices and trial periods.
        billingManager.querySubscriptionsDetails(subscriptionList);
    }

    /**
     * Launch the query of prices for one-time products
     * @param productId the product ID as String
     */
    public void queryPriceForIssues(String productId) {
        // An empty product id is ignored; otherwise the single id is wrapped in a list for the
        // billing query.
        if (Utils.isEmptyString(productId)) return;

        List<String> listIn = new ArrayList<>();
        listIn.add(productId);
        billingManager.queryInAppItemsDetails(listIn);
    }

    /**
     * Launch the purchase flow for one-time products
     * @param contentId the content ID of the item to purchase
     * @param productId the product ID of the item to purchase, as String
     */
    public void purchaseItem(String contentId, String productId, PurchaseItemType itemType) {
        // billingManager is assigned in onCreate, so calls made before then do nothing.
        if (billingManager == null) return;
        billingManager.purchaseItem(contentId, productId, itemType);
    }

    /**
     * Launch the purchase flow for subscriptions
     * @param productId the product ID of the item to purchase, as String
     */
    public void purchaseSubscription(String productId) {
        if (billingManager == null) return;
        billingManager.purchaseSubscription(productId);
    }

    /**
     * Launch the query of purchase history.
     */
    public void restorePurchasesHistory() {
        // Results arrive in restorePurchaseCallback, or as RESTORE_FAILED on failure.
        billingManager.queryPurchaseHistory();
    }

    /**
     * Launch a background task and send an event when it ends. The Runnable used in the param
     * will be launched.
     * @param id of the task to launch. The ID will be the same as the param of the {@link WorkerEvent}
     *           sent on completion of the {@link Runnable}
     * @param task the Runnable object to execute
     */
    public void launchBackgroundTask(final String id, final Runnable task) {
        // The task runs inside executeAsynchronously and the WorkerEvent carrying the id is posted
        // from executeOnCompletion; both callers here use "refresh_library_task".
        Utils.executeTask(genericMagDataHolder, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                task.run();
                return null;
            }

            @Override
            public void executeOnCompletion(String result) {
                EventBus.getDefault().post(new WorkerEvent(id));
            }
        });
    }

    /**
     * Launch the check for an INTERSTITIAL (if available).
     */
    private void queryForInterstitial() {
        // Each call builds a new ad object and sets the listener before the request, so both
        // callbacks reach fcAdObjectListener; standard request properties are added to the extra
        // parameters.
        String interstitialId = AppParameters.FCAD_INTERSTITIAL_ID;
        fcAdObject = new FCAdObject(GenericMagDataHolder.getSharedInstance(), interstitialId, AppParameters.FCAD_SERVER_URL, FCAdObject.FCAdType.INTERSTITIAL);
        fcAdObject.setFCAdObjectListener(fcAdObjectListener);

        // Standard properties sent with the request
        HashMap<String, String> extraParamMap = new HashMap<>();
        WebserviceProxy.addStandardPropertiesToMap(GenericMagDataHolder.getSharedInstance(), extraParamMap);
        fcAdObject.launchFCAdRequest(extraParamMap);
    }

    @Override
    public void onPause() {
        // Saves secure data whenever the fragment pauses, so purchases recorded in memory are
        // written out.
        secureDataHandler.saveData();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Billing is released and EventBus unregistered before super.onDestroy, so no subscriber
        // method runs on the destroyed fragment.
        billingManager.destroy();
        EventBus.getDefault().unregister(WorkerFragment.this);
        super.onDestroy();
    }
}
