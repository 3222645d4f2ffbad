/*
 * Restores a user's earlier purchases by reading the billing library's purchase history and having
 * a web service verify it. The runnable from getPurchaseHistoryQuery asks the BillingClient for
 * in-app history, then subscription history, turns each record into a product id and purchase
 * token pair, and splits both lists into chunks. Chunks are sent one at a time, in-app first and
 * then subscriptions, with each reply triggering the next request through the two web service
 * callbacks. Counters, chunk lists and result lists are fields shared by those callbacks, and the
 * outcome goes to a weakly held RestorePurchaseCallback.
 */
package com.melvarex.billing;

import android.content.Context;
import android.content.ContextWrapper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.melvarex.model.AppParameters;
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
 * Extends ContextWrapper so the base context is available for the network reachability check and
 * the application context for web service calls.
 */
public class PurchaseRestoreHelper extends ContextWrapper {

    /**
     * Handles each reply to an in-app chunk request: it appends the returned product ids, advances
     * the in-app counter and then requests the next chunk, moves on to the subscription phase, or
     * reports the finished result.
     */
    private WebserviceProxy.WebserviceProxyCallback inAppRequestCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int transactionId, boolean fromserver, JSONObject json) {
            // A reply without "products" returns before the counter moves, so no further chunk is
            // requested and no finish or failure callback is made.
            if (!json.has("products"))
                return;
            try {
                // If a JSONException occurs part way through, ids added so far are kept, and the
                // counter still advances below, so the chain continues.
                JSONArray productsArray = json.getJSONArray("products");
                for (int i = 0; i < productsArray.length(); i++)
                    productIds.add(productsArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            inAppChunkCounter++;
            // With 3 in-app chunks, the replies raise the counter to 1, 2 and 3; at 3 the in-app
            // phase ends, and either subscription chunk 0 is requested or, with no subscription
            // chunks, both result lists are delivered.
            if (inAppChunkCounter < inAppChunkJsonArrays.size())
                requestInAppVerificationAtChunkIndex(inAppChunkCounter);
            else if (!subscriptionsChunkJsonArrays.isEmpty())
                requestSubscriptionVerificationAtChunkIndex(0);
            else if (restorePurchaseCallbackWeakReference.get() != null)
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(purchasedSubscriptions, productIds);
        }

        @Override
        public void onServiceError(int transactionId, JSONObject json) {
            // A service error is reported as reason 1, and the chain stops here without requesting
            // later chunks.
            if (restorePurchaseCallbackWeakReference.get() != null)
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(1);
        }

        @Override
        public void onNetworkError(int transactionId, int errorCode) {
            // Every network error is reported as reason 11, whatever errorCode is passed in.
            if (restorePurchaseCallbackWeakReference.get() != null)
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(11);
        }
    };

    /**
     * Handles each reply to a subscription chunk request, building PurchasedSubscription objects
     * from it; this is always the last phase, so finishing here delivers both accumulated lists.
     */
    private WebserviceProxy.WebserviceProxyCallback subscriptionRequestCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int transactionId, boolean fromserver, JSONObject json) {
            // As with the in-app reply, a missing key stops the chain without any callback.
            if (!json.has("subscriptions"))
                return;
            try {
                JSONArray subscriptionsArray = json.getJSONArray("subscriptions");
                for (int i = 0; i < subscriptionsArray.length(); i++) {
                    JSONObject subJsonObject = subscriptionsArray.getJSONObject(i);
                    // autoRenewing is read here as a JSON boolean; a JSONException on one entry
                    // skips it and every later entry of this chunk, but the counter below still
                    // advances.
                    PurchasedSubscription sku = new PurchasedSubscription(subJsonObject.getString("productId"),
                            subJsonObject.getString("orderId"), subJsonObject.getString("startDate"), subJsonObject.getString("endDate"), subJsonObject.getBoolean("autoRenewing"));
                    purchasedSubscriptions.add(sku);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            subscriptionChunkCounter++;
            // The counter was reset to 0 by requestPurchaseHistoryVerification before the first
            // subscription request, so it indexes the chunk just answered plus one.
            if (subscriptionChunkCounter < subscriptionsChunkJsonArrays.size())
                requestSubscriptionVerificationAtChunkIndex(subscriptionChunkCounter);
            else if (restorePurchaseCallbackWeakReference.get() != null)
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(purchasedSubscriptions, productIds);
        }

        @Override
        public void onServiceError(int transactionId, JSONObject json) {
            if (restorePurchaseCallbackWeakReference.get() != null)
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(1);
        }

        @Override
        public void onNetworkError(int transactionId, int errorCode) {
            if (restorePurchaseCallbackWeakReference.get() != null)
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(11);
        }
    };

    /**
     * Starts as a reference to null, so each get() check works before a callback is set.
     */
    private WeakReference<RestorePurchaseCallback> restorePurchaseCallbackWeakReference = new WeakReference<>(null);

    /**
     * Chunk lists are rebuilt on every run and read by index as each reply arrives.
     */
    private List<JSONArray> inAppChunkJsonArrays = new ArrayList<>();
    private List<JSONArray> subscriptionsChunkJsonArrays = new ArrayList<>();

    /**
     * Index of the next in-app chunk to request; the subscription counter plays the same role for
     * subscription chunks.
     */
    private int inAppChunkCounter;
    private int subscriptionChunkCounter;

    /**
     * Results accumulated across all chunk replies and handed to onRestorePurchasesFinished.
     */
    private List<String> productIds = new ArrayList<>();
    private List<PurchasedSubscription> purchasedSubscriptions = new ArrayList<>();

    public PurchaseRestoreHelper(Context base) {
        super(base);
    }

    public void setRestorePurchaseCallback(RestorePurchaseCallback callback) {
        // Replaces any earlier callback; because it is held weakly, a listener that has been
        // garbage collected simply receives no result.
        this.restorePurchaseCallbackWeakReference = new WeakReference<>(callback);
    }

    /**
     * Nothing is queried until the returned Runnable's run() is called.
     */
    public Runnable getPurchaseHistoryQuery(final BillingClient billingClient) {
        return new Runnable() {

            @Override
            public void run() {
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                        int errorCode = billingResult.getResponseCode();
                        // Only these two codes abort with a failure; any other non-OK code falls
                        // through and is treated as an empty in-app history.
                        if (errorCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE || errorCode == BillingClient.BillingResponseCode.ERROR) {
                            reportRestorePurchaseFailed();
                        } else {
                            final JSONArray inAppPurchaseHistoryJsonArray = new JSONArray();
                            // A non-OK result or a null list leaves the in-app array empty.
                            if (errorCode == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null) {
                                for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                                    try {
                                        inAppPurchaseHistoryJsonArray.put(getPurchaseDataJsonObject(purchase));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // The subscription query is nested so it starts only after the in-app
                            // result is in; its failures are not reported and just yield an empty
                            // array.
                            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                                @Override
                                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                                    JSONArray subscriptionPurchaseHistoryJsonArray = new JSONArray();
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null) {
                                        for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                                            try {
                                                subscriptionPurchaseHistoryJsonArray.put(getPurchaseDataJsonObject(purchase));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // When both histories are empty, empty lists are delivered at
                                    // once, without any web service call.
                                    if (inAppPurchaseHistoryJsonArray.length() > 0 || subscriptionPurchaseHistoryJsonArray.length() > 0) {
                                        fillSmallJsonArraysFromOrigin(inAppChunkJsonArrays, inAppPurchaseHistoryJsonArray);
                                        fillSmallJsonArraysFromOrigin(subscriptionsChunkJsonArrays, subscriptionPurchaseHistoryJsonArray);
                                        requestPurchaseHistoryVerification();
                                    } else if (restorePurchaseCallbackWeakReference.get() != null) {
                                        restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(new ArrayList<PurchasedSubscription>(), new ArrayList<String>());
                                    }
                                }

                                // Splits the history into chunks of 5 purchases, one request per chunk
                                private void fillSmallJsonArraysFromOrigin(List<JSONArray> chunkJsonArrays, JSONArray originJSONArray) {
                                    // The chunk list fields persist between runs, so old chunks
                                    // are removed first.
                                    if (!chunkJsonArrays.isEmpty())
                                        chunkJsonArrays.clear();
                                    for (int i = 0; i < originJSONArray.length(); i++) {
                                        try {
                                            // For 12 purchases, indices 0–4 go to chunk 0, 5–9 to
                                            // chunk 1 and 10–11 to chunk 2, since i / 5 picks the
                                            // chunk and a new one is added whenever i % 5 is 0.
                                            if (i % 5 == 0)
                                                chunkJsonArrays.add(new JSONArray());
                                            chunkJsonArrays.get(i / 5).put(originJSONArray.getJSONObject(i));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }

                    }
                });
            }
        };
    }

    /**
     * Only the sku, under "productId", and the purchase token are sent for verification.
     */
    private JSONObject getPurchaseDataJsonObject(PurchaseHistoryRecord purchase) throws JSONException {
        JSONObject purchaseJsonObject = new JSONObject();
        purchaseJsonObject.put("productId", purchase.getSku());
        purchaseJsonObject.put("purchaseToken", purchase.getPurchaseToken());
        return purchaseJsonObject;
    }

    private void reportRestorePurchaseFailed() {
        // Reason 1 when the network is reachable, 11 when it is not, matching the codes the web
        // service callbacks use.
        int errorCode = Utils.isNetworkReachable(getBaseContext()) ? 1 : 11;
        if (restorePurchaseCallbackWeakReference.get() != null)
            restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(errorCode);
    }

    /**
     * Clears the results of any earlier run before the first request, then starts with in-app
     * chunks, or with subscriptions when there are no in-app chunks.
     */
    private void requestPurchaseHistoryVerification() {
        inAppChunkCounter = 0;
        subscriptionChunkCounter = 0;
        if (!productIds.isEmpty())
            productIds.clear();
        if (!purchasedSubscriptions.isEmpty())
            purchasedSubscriptions.clear();
        if (!inAppChunkJsonArrays.isEmpty())
            requestInAppVerificationAtChunkIndex(0);
        else if (!subscriptionsChunkJsonArrays.isEmpty())
            requestSubscriptionVerificationAtChunkIndex(0);
    }

    private void requestInAppVerificationAtChunkIndex(int index) {
        Map<String, String> parameters = new HashMap<>();
        // The chunk is sent as a JSON array string under "inAppsHistory"; subscription chunks use
        // "subsHistory".
        parameters.put("inAppsHistory", inAppChunkJsonArrays.get(index).toString());
        callWebserviceWithParams(parameters, inAppRequestCallback);
    }

    private void requestSubscriptionVerificationAtChunkIndex(int index) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("subsHistory", subscriptionsChunkJsonArrays.get(index).toString());
        callWebserviceWithParams(parameters, subscriptionRequestCallback);
    }

    private void callWebserviceWithParams(Map<String, String> parameters, WebserviceProxy.WebserviceProxyCallback callback) {
        // A new proxy is built for each chunk, so every chunk is a separate request to the restore
        // URL, with the reply routed to the given callback.
        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.GOOGLE_PURCHASE_RESTORE_URL)
                .withParameters(parameters)
                .responseCallback(callback)
                .build()
                .callWebservice();
    }

}
