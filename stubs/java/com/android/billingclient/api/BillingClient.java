/*
 * Stand-in for Google Play Billing's BillingClient, which this host lacks. Here the store answers
 * unpaid: the connection is made, no purchase or history is found, a purchase flow ends with
 * USER_CANCELED, and sku details give the price and free trial of the products asked that the
 * store lists (products.tsv beside this file: the products the publisher registered), leaving out
 * the others. Only a test's own call to setTestPurchase puts a purchase in the store; the app
 * never calls it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client of the Play store's billing service; its listeners are called on the main looper.
 */
public class BillingClient {

    /** Response codes, with the values of the real library. */
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Product types. */
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Features a client may ask about. */
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    // The one purchase the store holds, and its product type; both set only by setTestPurchase
    private static Purchase testPurchase;
    private static String testPurchaseType;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * Test hook: puts a purchase of the given product type (SkuType.INAPP or SkuType.SUBS) in the
     * store, or empties it when purchase is null.
     */
    public static void setTestPurchase(@SkuType String skuType, Purchase purchase) {
        testPurchaseType = skuType;
        testPurchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Ready at once, before the listener is told; Play Billing's isReady turns true only after
     * setup finishes.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Every feature is reported supported here, even before connecting; Play Billing answers by
     * device and connection.
     */
    public BillingResult isFeatureSupported(@FeatureType String feature) {
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * The connection is not checked here; Play Billing gives SERVICE_DISCONNECTED when not
     * connected.
     */
    public Purchase.PurchasesResult queryPurchases(@SkuType String skuType) {
        return new Purchase.PurchasesResult(purchasesOfType(skuType));
    }

    public void queryPurchaseHistoryAsync(@SkuType String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : purchasesOfType(skuType)) {
            records.add(new PurchaseHistoryRecord(purchase.getSku(), purchase.getPurchaseToken()));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        // The ids asked that the store lists with the type asked; the others are left out
        final List<SkuDetails> detailsList = new ArrayList<>();
        List<String[]> listedProducts = listedProducts();
        for (String sku : params.skusList) {
            for (String[] product : listedProducts) {
                if (product[0].equals(sku) && product[1].equals(params.skuType)) {
                    detailsList.add(new SkuDetails(sku, params.skuType, product[2], product.length > 3 ? product[3] : ""));
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), detailsList);
            }
        });
    }

    /**
     * The checkout ends with the test purchase when it is of the product asked, and with
     * USER_CANCELED otherwise.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails skuDetails = params.skuDetails;
        final List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : purchasesOfType(skuDetails.getType())) {
            if (purchase.getSku().equals(skuDetails.getSku())) {
                purchases.add(purchase);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchases.isEmpty()) {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final int responseCode = ownsToken(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        if (responseCode == BillingResponseCode.OK) {
            testPurchase.acknowledged = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(responseCode));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final int responseCode = ownsToken(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        if (responseCode == BillingResponseCode.OK) {
            testPurchase = null;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(responseCode), params.purchaseToken);
            }
        });
    }

    /**
     * The store's listing, read from products.tsv beside this file (the working directory being
     * the project's): one product a line, its id, type, price and free trial separated by tabs;
     * lines starting with # are comments.
     */
    private static List<String[]> listedProducts() {
        List<String[]> products = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/java/com/android/billingclient/api/products.tsv"), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    products.add(line.split("\t"));
                }
            }
        } catch (IOException e) {
            // Without its listing the store knows no product
        }
        return products;
    }

    private static List<Purchase> purchasesOfType(String skuType) {
        if (testPurchase != null && skuType.equals(testPurchaseType)) {
            return Collections.singletonList(testPurchase);
        }
        return new ArrayList<>();
    }

    private static boolean ownsToken(String purchaseToken) {
        return testPurchase != null && testPurchase.getPurchaseToken().equals(purchaseToken);
    }

    /**
     * Builds a client that reports purchase flows to its listener.
     */
    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Ignored here; Play Billing's build() throws unless this was called, and also when no
         * listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
