/*
 * Runs Google Play in-app and subscription billing for one Activity: loading product prices,
 * reading owned purchases from the client's cache, launching checkout, verifying each purchase
 * with the app's web service and then consuming or acknowledging it. Every client call goes
 * through startServiceConnectionIfNeeded, which connects on demand and runs the queued work once
 * setup succeeds. A started purchase lives in activeBillingItem, and copies of purchases not yet
 * finished sit in fallbackItemsInventory, with non-subscriptions also in storedBillingItemList,
 * which is persisted as encrypted JSON. A purchase leaves those lists only after it is consumed,
 * acknowledged or rejected by the service, so it can be retried later. Results go to listeners
 * held through weak references, so a listener the caller no longer holds simply misses its events.
 */
package com.melvarex.billing;

import android.app.Activity;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Log;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle all billing related operations
 */
public class BillingManager extends ContextWrapper implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    /**
     * Name of the private file holding storedBillingItemList as a JSON array;
     * savePurchasedItemsToLocalStorage writes it and loadStoredBillingItemList reads it after
     * every successful connection.
     */
    private static final String PURCHASES_DUMP_FILE_NAME = "purchases_data_dump";

    /**
     * Built in the constructor and rebuilt by startServiceConnectionIfNeeded if it is ever null;
     * all queries reach it only through that method, so it is connected before use.
     */
    private BillingClient billingClient;

    /**
     * Weak references keep the manager from holding its listeners alive; every use checks get()
     * for null, and a collected listener means the event is dropped with no error.
     */
    private WeakReference<BillingInventoryCallback> billingInventoryCallbackWeakReference;
    private WeakReference<QueryDetailsCallback> queryPricesCallbackWeakReference;
    private WeakReference<BillingPurchaseCallback> billingCallbackWeakReference;

    //Temporary storage for a purchase that was started, awaiting verification. BillingItem can have one of three types : CONSUMABLE, SUBSCRIPTION, MANAGED
    private BillingItem activeBillingItem;
    //Non-subscription items that were purchased, persisted to local storage
    private List<BillingItem> storedBillingItemList;
    //Purchases that were made but are not yet verified and acknowledged
    private List<BillingItem> fallbackItemsInventory;

    /**
     * Owns the purchase-history restore flow; it receives the restore callback and builds the
     * query runnable used by queryPurchaseHistory.
     */
    private PurchaseRestoreHelper purchaseRestoreHelper;

    /**
     * The Activity becomes the base context, which initiatePurchaseFlow later casts back to
     * Activity to launch checkout. The constructor does not connect; call startBillingSetup, or
     * any query connects lazily.
     */
    public BillingManager(Activity activity) {
        super(activity);
        billingClient = BillingClient
                .newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        purchaseRestoreHelper = new PurchaseRestoreHelper(activity);

        // Starting with empty references lets every get() return null instead of failing before
        // the setters are called.
        billingInventoryCallbackWeakReference = new WeakReference<>(null);
        queryPricesCallbackWeakReference = new WeakReference<>(null);
        billingCallbackWeakReference = new WeakReference<>(null);
        // A single instance is reset and refilled for each purchase, so only one purchase at a
        // time can be matched in onPurchasesUpdated.
        activeBillingItem = BillingItem.create();

        storedBillingItemList = new ArrayList<>();
        fallbackItemsInventory = new ArrayList<>();
    }

    /**
     * Only a weak reference is kept, so the caller must hold the callback strongly for as long as
     * it wants events.
     */
    public void setBillingInventoryCallback(BillingInventoryCallback callback){
        billingInventoryCallbackWeakReference = new WeakReference<>(callback);
    }

    public void setQueryPricesCallback(QueryDetailsCallback callback){
        queryPricesCallbackWeakReference = new WeakReference<>(callback);
    }

    public void setBillingCallback(BillingPurchaseCallback callback){
        billingCallbackWeakReference = new WeakReference<>(callback);
    }

    public void setRestorePurchaseCallback(RestorePurchaseCallback callback){
        purchaseRestoreHelper.setRestorePurchaseCallback(callback);
    }

    /**
     * Starts billing back-end initialization
     */
    public void startBillingSetup(){
        // Null work means this only connects and, on success, reloads the stored purchase list.
        startServiceConnectionIfNeeded(null);
    }

    /**
     * False both when no client exists and when it exists but is not connected.
     */
    public boolean isBillingReady() {
        if (billingClient == null){
            return false;
        }
        return billingClient.isReady();
    }

    /**
     * Initialize service connection with Google Play server if it wasn't established previously
     * @param executeOnSuccess : execution object with the code that requires established connection to BillingClient back-end
     */
    private void startServiceConnectionIfNeeded(final Runnable executeOnSuccess){
        if (billingClient == null){
            billingClient = BillingClient.newBuilder(getBaseContext())
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }
        // When already connected the work runs at once on the caller's thread; otherwise it runs
        // later from the setup callback. If setup fails the work is dropped and only logged, so
        // the caller's listener never hears back.
        if (billingClient.isReady()) {
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        // The stored list is re-read on every successful connection, but through
                        // an asynchronous file read, so it may still be empty when
                        // executeOnSuccess runs just below.
                        loadStoredBillingItemList();
                        // The BillingClient is ready. You can run other queries here.
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    } else {
                        Log.d(TAG, "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "onBillingServiceDisconnected()");
                }
            });
        }
    }

    /**
     * Requests detailed payment plan information for a non-renewable in-app product
     * @param productIdList : list of item identifiers used in Google Play Developer Console
     */
    public void queryInAppItemsDetails(List<String> productIdList) {
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, productIdList);
    }

    /**
     * Requests details about purchase plans for a recurring subscription
     * @param subscriptionProductIdList :  list of item identifiers used in Google Play Developer Console
     */
    public void querySubscriptionsDetails(List<String> subscriptionProductIdList) {
        querySkuDetailsAsync(BillingClient.SkuType.SUBS, subscriptionProductIdList);
    }

    /**
     * Shared by both detail queries; the itemType decides whether one-time products or
     * subscriptions are looked up. Each SkuDetails becomes an AvailableForPurchaseItem with price,
     * type and trial period, and the list goes to the query callback.
     */
    private void querySkuDetailsAsync(final @BillingClient.SkuType String itemType, final List<String> skuList) {
        startServiceConnectionIfNeeded( new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(itemType)
                        .build();
                billingClient.querySkuDetailsAsync(params,
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                List<AvailableForPurchaseItem> availableForPurchaseItemList = new ArrayList<>();

                                // The response code is not inspected; a null list is treated as
                                // empty, so a failed query reaches the callback as an empty
                                // result.
                                if (skuDetailsList == null){
                                    skuDetailsList = new ArrayList<>();
                                }

                                for (SkuDetails skuDetails : skuDetailsList){
                                    AvailableForPurchaseItem availableForPurchaseItem = new AvailableForPurchaseItem(skuDetails.getSku());
                                    availableForPurchaseItem.setPrice(skuDetails.getPrice());
                                    availableForPurchaseItem.setPurchaseItemType(skuDetails.getType());
                                    availableForPurchaseItem.setTrialPeriodString(skuDetails.getFreeTrialPeriod());
                                    availableForPurchaseItemList.add(availableForPurchaseItem);
                                }
                                if (queryPricesCallbackWeakReference.get() != null){
                                    queryPricesCallbackWeakReference.get().onQueryProductIdDetailsResponse(availableForPurchaseItemList);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Requests owned in-app purchases of user
     */
    public void queryManagedPurchasesFromCache() {
        //Clear fallback inventory from inaccurate mistakenly cached items
        if (!fallbackItemsInventory.isEmpty()){
            // The list is refilled by onQueryManagedPurchasesFinished, so clearing it first
            // prevents entries from an earlier query from being added twice; subscription fallback
            // entries are cleared as well.
            fallbackItemsInventory.clear();
        }
        startServiceConnectionIfNeeded(new Runnable() {
            @Override
            public void run() {
                // Reads the client's local purchase cache synchronously, so the result is handled
                // right away on this thread.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                onQueryManagedPurchasesFinished(purchasesResult);
            }
        });
    }

    /**
     * Process the codes returned by Client back-end and, depending on the status of purchase, progres the flow
     * @param result : object holding returned result of order status. Note  :
     * <ul>
     *   <li><code>responseCode</code> this field contains the status of the request</li>
     *   <li><code>purchasesList</code> this field is used for managed purchases query and contains all cached orders and their details</li>
     * </ul>
     *
     */
    private void onQueryManagedPurchasesFinished(Purchase.PurchasesResult result){
        // Only PURCHASED entries count: acknowledged ones are reported as owned SKUs, while
        // unacknowledged ones go to fallbackItemsInventory for later verification, and pending
        // ones are skipped.
        List<String> activeSkuList = new ArrayList<>();
        if (result != null && result.getPurchasesList() != null){
            for (Purchase purchase : result.getPurchasesList()){
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                if (purchase.isAcknowledged()){
                    activeSkuList.add(purchase.getSku());
                } else {
                    boolean found = false;
                    // Every stored item with a matching product id receives the Purchase and is
                    // queued, so stored entries keep their item id and type for verification;
                    // several matches give several queued entries.
                    for (BillingItem item : storedBillingItemList){
                        if (TextUtils.equals(item.getProductId(), purchase.getSku())){
                            item.setPurchase(purchase);
                            fallbackItemsInventory.add(item);
                            found = true;
                        }
                    }
                    if (!found){
                        // A purchase with no stored record is queued with only its product id,
                        // leaving type and item id null until continueBillingIfPossible copies
                        // them from the active purchase.
                        BillingItem fallbackItem = BillingItem.create().setProductId(purchase.getSku()).setPurchase(purchase);
                        fallbackItemsInventory.add(fallbackItem);
                    }
                }
            }
        }
        // The callback fires even when the result or its list is null, receiving an empty list.
        if (billingInventoryCallbackWeakReference.get() != null){
            billingInventoryCallbackWeakReference.get().onQueryInventoryForManagedItemsFinished(activeSkuList);
        }
    }

    /**
     * Requests active subscriptions of user
     */
    public void querySubPurchasesFromCache() {
        // When subscriptions are unsupported nothing is queried and the inventory callback is
        // never called.
        startServiceConnectionIfNeeded(new Runnable() {
            @Override
            public void run() {
                // Handle subscription items for devices that support subscriptions
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    onQuerySubsPurchasesFinished(subscriptionResult);
                }
            }
        });
    }

    private void onQuerySubsPurchasesFinished(Purchase.PurchasesResult result){
        //Map holds transaction identifiers and subscription product ids
        Map<String, String> orderIdMap = new HashMap<>();
        // Keys are product ids and values are order ids, so two acknowledged purchases of one
        // product keep only the later order id.
        if (result != null && result.getPurchasesList() != null){
            for (Purchase purchase : result.getPurchasesList()){
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED){
                    continue;
                }
                if (purchase.isAcknowledged()){
                    orderIdMap.put(purchase.getSku(), purchase.getOrderId());
                } else {
                    // Marking the type as SUBSCRIPTION routes this entry to
                    // requestDatesForSubscription when it is verified.
                    BillingItem fallbackItem = BillingItem.create()
                            .setProductId(purchase.getSku())
                            .setPurchaseItemType(PurchaseItemType.SUBSCRIPTION)
                            .setPurchase(purchase);
                    fallbackItemsInventory.add(fallbackItem);
                }
            }
        }
        if (billingInventoryCallbackWeakReference.get() != null){
            billingInventoryCallbackWeakReference.get().onQueryInventoryForSubscriptionsFinished(orderIdMap);
        }
    }

    /**
     * Initiates purchase flow, that will kick Google checkout form
     * Requests information about product to populate <tt>flowParams</tt>
     * @param contentId : item identifier for backend inventory storage
     * @param productId : item identifier in order to find appropriate product information
     * @param itemPurchaseType : type of the purchased item
     */
    public void purchaseItem(String contentId, final String productId, final PurchaseItemType itemPurchaseType){
        // The content id becomes the item id, later sent as contentId to the service and as the
        // acknowledgement payload. Both consumable and managed items are looked up as INAPP
        // products.
        activeBillingItem.reset().setItemId(contentId).setProductId(productId).setPurchaseItemType(itemPurchaseType);
        initiatePurchaseFlow(productId, BillingClient.SkuType.INAPP);
    }

    private boolean areSubscriptionsSupported() {
        // Any response code other than OK, including errors, counts as unsupported.
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Initiates a subscription purchase flow, that will kick Google Play Checkout form
     * Requests information about subscription product to populate <tt>flowParams</tt>
     * @param subId : subscription product identifier in order to find appropriate product information
     */
    public void purchaseSubscription(String subId) {
        // Returns silently, with no failure callback, when the feature is not supported.
        if (!areSubscriptionsSupported()){
            return;
        }

        // Subscriptions carry no item id, so they are matched by product id in
        // continueBillingIfPossible.
        activeBillingItem.reset().setProductId(subId).setPurchaseItemType(PurchaseItemType.SUBSCRIPTION);
        initiatePurchaseFlow(subId, BillingClient.SkuType.SUBS);
    }

    /**
     * Queries product and launches Google Play Checkout flow
     * @param skuId : in-app product identifier for querying it's details on Google Play server
     * @param billingType : constant declaring whether it's a subscription or a non-renewable product
     */
    private void initiatePurchaseFlow(final String skuId, final @BillingClient.SkuType String billingType) {
        startServiceConnectionIfNeeded(new Runnable() {
            @Override
            public void run() {
                // Only one SKU is requested, so the first returned detail is the product to buy.
                List<String> skuIdList = new ArrayList<>();
                skuIdList.add(skuId);
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuIdList)
                        .setType(billingType)
                        .build();
                billingClient.querySkuDetailsAsync(params,
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                if (skuDetailsList != null && !skuDetailsList.isEmpty()){
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetailsList.get(0))
                                            .build();
                                    // The cast holds because the constructor passed an Activity as
                                    // the base context.
                                    billingClient.launchBillingFlow((Activity) getBaseContext(), flowParams);
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only the purchase whose product id equals the active item's is handled, and the loop
        // ends at the first such match whatever its state, so a pending match is neither stored
        // nor verified. Other response codes besides ITEM_ALREADY_OWNED produce no callback.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
            for (Purchase purchase : purchases){
                if (!TextUtils.equals(activeBillingItem.getProductId(), purchase.getSku())){
                    continue;
                }
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    activeBillingItem.setPurchase(purchase);
                    // The purchase is queued and, if not a subscription, persisted before
                    // verification, so it can be retried after a failed or interrupted
                    // verification.
                    addPurchaseToList();
                    requestTransactionVerification(activeBillingItem);
                }
                return;
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            // When the store says the item is already owned, an unfinished purchase of it is
            // looked for in fallbackItemsInventory and verified again; failure is reported only
            // when none is found and the item is not consumable.
            boolean continueVerificationFlow = continueBillingIfPossible();
            if  (activeBillingItem.getPurchaseItemType() == PurchaseItemType.CONSUMABLE){
                //Consumables are not reported as failures here
            } else if (!continueVerificationFlow && billingCallbackWeakReference.get() != null){
                billingCallbackWeakReference.get().onPurchaseFailure((BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED));
            }
        }
   }

    /**
     * The queued entry is filled from activeBillingItem's JSON form plus the same Purchase, so the
     * lists hold this entry rather than the activeBillingItem reference that later purchases
     * reset.
     */
    private void addPurchaseToList() {
        BillingItem item = BillingItem.create();
        item.fillObjectFromJSON(activeBillingItem.parseToJSON());
        item.setPurchase(activeBillingItem.getPurchase());
        // Queued at most once; it remains until removeBillingItemFromList runs after consumption,
        // acknowledgement or a service rejection.
        if (!fallbackItemsInventory.contains(item)){
             fallbackItemsInventory.add(item);
        }
        //Subscriptions are not persisted to local storage
        if (activeBillingItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION){
            return;
        }
        // The file is rewritten only when a new entry was added.
        if (!storedBillingItemList.contains(item)){
            storedBillingItemList.add(item);
            savePurchasedItemsToLocalStorage();
        }
    }

    /**
     * Subscriptions match the active purchase by product id and other items by item id; the first
     * match is verified and true returned. Example: a cached entry with product id p1 and null
     * type and item id, while the active item is p1, MANAGED, item id c7, first inherits MANAGED
     * and c7 and then matches on c7.
     */
    private boolean continueBillingIfPossible(){
        for (BillingItem item : fallbackItemsInventory){
            boolean isCurrentSubscriptionEntry = false;
            boolean isCurrentNonRenewingPurchaseEntry = false;

            if (item.getPurchaseItemType() == null && TextUtils.equals(item.getProductId(), activeBillingItem.getProductId())){
                item.setPurchaseItemType(activeBillingItem.getPurchaseItemType()).setItemId(activeBillingItem.getItemId());
            }
            if (activeBillingItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION && TextUtils.equals(activeBillingItem.getProductId(), item.getProductId())) {
                isCurrentSubscriptionEntry = true;
            }
            if (activeBillingItem.getPurchaseItemType() != PurchaseItemType.SUBSCRIPTION && TextUtils.equals(activeBillingItem.getItemId(), item.getItemId())){
                isCurrentNonRenewingPurchaseEntry = true;
            }

            if (isCurrentSubscriptionEntry  || isCurrentNonRenewingPurchaseEntry){
                requestTransactionVerification(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Checks purchase details against the server
     * Initiates backend interaction in order to verify purchase information and acknowledge purchase
     * Requests subscription dates if the item is a subscription
     * @param billingItem : encapsulates order info, including order ID, subscriptionID and it's type
     */
    private void requestTransactionVerification(final BillingItem billingItem) {
        // Listeners learn that verification began before the service request is made.
        if (billingCallbackWeakReference.get() != null){
            billingCallbackWeakReference.get().onVerificationStarted();
        }
        // Subscriptions take the dates request; every other type, including a null type, takes the
        // plain verification path.
        if (billingItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION){
            requestDatesForSubscription(billingItem);
        } else {
            requestPurchaseVerification(billingItem);
        }
    }

    /**
     * Initiates backend interaction in order to verify purchase information and then consume or acknowledge purchase
     * @param billingItem : parameter that encapsulates order info, including order ID, product ID, purchase type and other details
     * @see com.melvarex.billing.PurchaseItemType
     */
    private void requestPurchaseVerification(final BillingItem billingItem) {

        // Non-subscription requests send productType 1 and the content id;
        // requestDatesForSubscription sends productType 2 and no content id.
        Map<String, String> postParamMap = new HashMap<>();
        postParamMap.put("orderId", billingItem.getPurchase().getOrderId());
        postParamMap.put("purchaseToken", billingItem.getPurchase().getPurchaseToken());
        postParamMap.put("productId", billingItem.getPurchase().getSku());
        postParamMap.put("productType", String.valueOf(1));
        postParamMap.put("contentId", billingItem.getItemId());

        WebserviceProxy.WebserviceProxyCallback verificationCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onJSONObjectReturned(int statusCode, boolean isOk, JSONObject jsonObject) {
                // A rejected request goes through onServiceError, which drops the item from both
                // lists, so it is not retried.
                if (!isOk){
                    onServiceError(statusCode, jsonObject);
                    return;
                }
                // Only CONSUMABLE and MANAGED items act on success; for any other type the
                // purchase stays queued and no listener is called.
                if (billingItem.getPurchaseItemType() == PurchaseItemType.CONSUMABLE){
                    // Consuming lets the same product be bought again; the listener receives the
                    // content id once consumption succeeds.
                    consumeAsync(billingItem, new Runnable() {
                        @Override
                        public void run() {
                            if (billingCallbackWeakReference.get() != null){
                                billingCallbackWeakReference.get().onConsumptionFinished(billingItem.getItemId());
                            }
                        }
                    });
                } else if (billingItem.getPurchaseItemType() == PurchaseItemType.MANAGED){
                    // Managed items are acknowledged instead of consumed, so they stay owned and
                    // appear as acknowledged in later cache queries.
                    acknowledgePurchase(billingItem, new Runnable() {
                        @Override
                        public void run() {
                            if (billingCallbackWeakReference.get() != null){
                                billingCallbackWeakReference.get().onItemPurchaseSuccess(billingItem.getItemId(), billingItem.getPurchase().getSku());
                            }
                        }
                    });
                }
            }

            // The consume call goes through startServiceConnectionIfNeeded because the service
            // reply can arrive after the client has disconnected.
            void consumeAsync(final BillingItem item, final Runnable executeOnSuccess) {
                Runnable consumeRunnable = new  Runnable() {
                    @Override
                    public void run() {
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(item.getPurchase().getPurchaseToken())
                                        .build();
                        ConsumeResponseListener listener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                // On failure the item stays queued and persisted, so a later
                                // ITEM_ALREADY_OWNED or cache query can verify it again.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // Handle the success of the consume operation.
                                    removeBillingItemFromList(item);
                                    executeOnSuccess.run();
                                } else {
                                    reportRequestFailed();
                                }
                            }
                        };
                        billingClient.consumeAsync(consumeParams, listener);
                    }
                };
                startServiceConnectionIfNeeded(consumeRunnable);
            }

            @Override
            public void onServiceError(int serviceStatusCode, JSONObject jsonObject) {
                // Removes the item both from memory and from the persisted file before reporting
                // code 1.
                removeBillingItemFromList(billingItem);
                if (billingCallbackWeakReference.get() != null){
                    billingCallbackWeakReference.get().onPurchaseFailure(1);
                }
            }

            @Override
            public void onNetworkError(int statusCode, int errorCode) {
                // Network errors report code 11 but keep the item queued, unlike service errors,
                // so the purchase can still be verified later.
                if (billingCallbackWeakReference.get() != null){
                    billingCallbackWeakReference.get().onPurchaseFailure(11);
                }
            }
        };

        // The request posts the parameter map to AppParameters.GOOGLE_BILLING_URL and routes the
        // reply to the callback above.
        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.GOOGLE_BILLING_URL)
                .withParameters(postParamMap)
                .responseCallback(verificationCallback)
                .build();

        webserviceProxy.callWebservice();
    }

    //Removes the item from both lists and persists the stored list
    private void removeBillingItemFromList(BillingItem billingItem){
        // Each list loses at most one matching entry, and the file is rewritten even when nothing
        // was removed.
        int index = fallbackItemsInventory.indexOf(billingItem);
        if (index >= 0){
            fallbackItemsInventory.remove(index);
        }
        index = storedBillingItemList.indexOf(billingItem);
        if (index >= 0){
            storedBillingItemList.remove(index);
        }
        savePurchasedItemsToLocalStorage();
    }

    /**
     * Verifies a subscription with the service and, after acknowledgement, builds a
     * PurchasedSubscription from the reply, which must contain orderId, startDate, endDate and
     * autoRenewing.
     */
    public void requestDatesForSubscription(final BillingItem billingItem){
        Map<String, String> postParamMap = new HashMap<>();
        postParamMap.put("orderId", billingItem.getPurchase().getOrderId());
        postParamMap.put("purchaseToken", billingItem.getPurchase().getPurchaseToken());
        postParamMap.put("productId", billingItem.getPurchase().getSku());
        postParamMap.put("productType", String.valueOf(2));

        WebserviceProxy.WebserviceProxyCallback subscriptionCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onJSONObjectReturned(int statusCode, boolean isOk, final JSONObject jsonObject) {
                if (!isOk){
                    onServiceError(statusCode, jsonObject);
                    return;
                }
                // Acknowledgement happens before the reply is parsed, so a reply missing a field
                // still leaves the purchase acknowledged and removed, but the subscription
                // listener is not called.
                acknowledgePurchase(billingItem, new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // The product id comes from the Play purchase while the order id and
                            // dates come from the service reply.
                            PurchasedSubscription subscription = new PurchasedSubscription(billingItem.getPurchase().getSku(),
                                    jsonObject.getString("orderId"),
                                    jsonObject.getString("startDate"),
                                    jsonObject.getString("endDate"),
                                    jsonObject.getBoolean("autoRenewing"));
                            if (billingCallbackWeakReference.get() != null){
                                billingCallbackWeakReference.get().onSubscribedForAPeriod(subscription);
                            }
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onServiceError(int serviceStatusCode, JSONObject jsonObject) {
                removeBillingItemFromList(billingItem);
                if (billingCallbackWeakReference.get() != null){
                    billingCallbackWeakReference.get().onPurchaseFailure(1);
                }
            }

            @Override
            public void onNetworkError(int statusCode, int errorCode) {
                if (billingCallbackWeakReference.get() != null){
                    billingCallbackWeakReference.get().onPurchaseFailure(11);
                }
            }
        };

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.GOOGLE_BILLING_URL)
                .withParameters(postParamMap)
                .responseCallback(subscriptionCallback)
                .build();

        webserviceProxy.callWebservice();
    }

    /**
     * An already acknowledged purchase skips the client call and only removes the item and runs
     * the success work. Otherwise the item id, when not empty, is sent as developer payload;
     * subscriptions have none.
     */
    private void acknowledgePurchase(final BillingItem billingItem, final Runnable executeOnSuccess){
        if (billingItem.getPurchase().isAcknowledged()){
            removeBillingItemFromList(billingItem);
            executeOnSuccess.run();
        } else {
            AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder();
            acknowledgePurchaseParamsBuilder.setPurchaseToken(billingItem.getPurchase().getPurchaseToken());
            if (!Utils.isEmptyString(billingItem.getItemId())){
                acknowledgePurchaseParamsBuilder.setDeveloperPayload(billingItem.getItemId());
            }
            AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){
                        removeBillingItemFromList(billingItem);
                        executeOnSuccess.run();
                    } else {
                        // A failed acknowledgement keeps the item queued and reports through
                        // reportRequestFailed.
                        reportRequestFailed();
                    }
                }
            });
        }
    }

    /**
     * Reports 11 when the network is unreachable and 1 otherwise, matching the codes sent by the
     * service callbacks.
     */
    private void reportRequestFailed(){
        int responseCode = 1;
        if (!Utils.isNetworkReachable(getBaseContext())){
            responseCode = 11;
        }
        if (billingCallbackWeakReference.get() != null){
            billingCallbackWeakReference.get().onPurchaseFailure(responseCode);
        }
    }

    public void queryPurchaseHistory(){
        // The restore helper builds its query runnable with the current client reference before
        // the connection is checked.
        startServiceConnectionIfNeeded(purchaseRestoreHelper.getPurchaseHistoryQuery(billingClient));
    }

    /**
     * Only storedBillingItemList is persisted; fallbackItemsInventory lives only in memory. The
     * write is asynchronous and passes no completion callback.
     */
    private void savePurchasedItemsToLocalStorage(){
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(getBaseContext(), PURCHASES_DUMP_FILE_NAME, convertStoredBillingItemListToJSON().toString(), null);
    }

    private JSONArray convertStoredBillingItemListToJSON(){
        JSONArray array = new JSONArray();
        for (BillingItem item : storedBillingItemList){
            // Nil items are left out, so they never reach the saved file.
            if (!item.isNil()){
                array.put(item.parseToJSON());
            }
        }
        return array;
    }

    private void loadStoredBillingItemList(){
        // The file is read asynchronously and the result handled in the callback below.
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(getBaseContext(), PURCHASES_DUMP_FILE_NAME, new ReadFileCallback() {
            @Override
            public void onReturnData(String content) {
                // The list is replaced, not merged, so it mirrors the file after each reconnect;
                // it ends empty when the file is empty or missing.
                if (!storedBillingItemList.isEmpty()){
                    storedBillingItemList.clear();
                }
                if (Utils.isEmptyString(content)){
                    return;
                }
                // A file that fails to parse as a JSON array leaves the list empty.
                try{
                    JSONArray array = new JSONArray(content);
                    List<BillingItem> itemList = fillStoredBillingItemListFromJSON(array);
                    storedBillingItemList.addAll(itemList);
                } catch (JSONException  e){
                    e.printStackTrace();
                }
            }
        });
    }

    private List<BillingItem> fillStoredBillingItemListFromJSON(JSONArray array){
        List<BillingItem> itemList = new ArrayList<>();
        // One bad element stops the loop but keeps earlier ones; for three elements where the
        // second is not an object, only the first is returned.
        try{
            for (int i = 0; i < array.length(); i++){
                JSONObject jsonObject = array.getJSONObject(i);
                BillingItem item = BillingItem.create();
                item.fillObjectFromJSON(jsonObject);
                itemList.add(item);
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
        return itemList;
    }

    /**
     * The client reference is kept, so a later call through startServiceConnectionIfNeeded
     * reconnects the same client.
     */
    public void destroy(){
         if (billingClient.isReady()) {
             billingClient.endConnection();
         }
    }
}
