/*
 * Counts pages, then loads and shows an interstitial ad through an ad library reached only by
 * reflection, so no compile-time reference to it is needed and a missing library only prints a
 * stack trace. displaySASInterstitial builds a placement, creates the manager, attaches a proxy
 * listener and starts loading. The proxy's handler waits for the loaded callback and shows the ad
 * on the main thread. The manager from the latest call is kept in a field so the handler and
 * destroySASInterstitial act on it. The page counter is separate from the ad calls and is only
 * compared against AppParameters.SAS_INTERSTITIAL_PAGE_COUNT.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SASInterstitialHelper extends ContextWrapper {
    private static final String SAS_AD_PLACEMENT_CLASS_NAME = "com.smartadserver.android.library.model.SASAdPlacement";
    private static final String SAS_INTERSTITIAL_MANAGER_CLASS_NAME = "com.smartadserver.android.library.ui.SASInterstitialManager";
    private static final String INTERSTITIAL_LISTENER_CLASS_NAME = "com.smartadserver.android.library.ui.SASInterstitialManager$InterstitialListener";
    private static final String AD_STATUS_CLASS_NAME = "com.smartadserver.android.library.model.SASAdStatus";

    /**
     * Manager from the most recent display call; null until displaySASInterstitial gets past its
     * subscriber check and constructs one.
     */
    private Object interstitialManager;
    private int currentCount;

    public SASInterstitialHelper(Context baseContext) {
        super(baseContext);
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public void incrementCount() {
        currentCount++;
    }

    public boolean isInterstitialAllowedToDisplay() {
        // True for exactly one counter value: with a page count of 3 it holds only when
        // currentCount is 2, and after further increments it stays false until the counter is set
        // back.
        return currentCount == AppParameters.SAS_INTERSTITIAL_PAGE_COUNT - 1;
    }

    public void displaySASInterstitial(int siteID, String pageID, long formatID) {
        // The count goes up on every call, including calls that return early for subscribers.
        currentCount++;

        SecureDataHandler secDataHandler = SecureDataHandler.getSecureDataHandler();

        boolean isUserSubscribed = secDataHandler.hasActiveStoreSubscription()
                || secDataHandler.getActiveEditorSubscription().isConnectedToEditor();

        if (isUserSubscribed && AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS) {
            return;
        }

        try {
            Class<?> adPlacementClass = Class.forName(SAS_AD_PLACEMENT_CLASS_NAME);
            // The placement is looked up by its five-argument constructor; newInstance widens the
            // boxed int siteID to the long parameter.
            Constructor<?> adPlacementConstructor = adPlacementClass.getConstructor(long.class, String.class, long.class, String.class, boolean.class);

            Object sasAdPlacement = adPlacementConstructor.newInstance(siteID, pageID, formatID, "", true);

            Class<?> interstitialClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);
            Constructor<?> interstitialConstructor = interstitialClass.getConstructor(Context.class, adPlacementClass);

            interstitialManager = interstitialConstructor.newInstance(getBaseContext(), sasAdPlacement);

            // The proxy is defined in the manager's class loader so the listener interface
            // resolves there.
            ClassLoader classLoader = interstitialClass.getClassLoader();
            Class<?> interstitialListenerClass = Class.forName(INTERSTITIAL_LISTENER_CLASS_NAME);

            // Every listener callback the library makes is routed to invocationHandler.
            Object interListener = Proxy.newProxyInstance(classLoader, new Class[]{interstitialListenerClass}, invocationHandler);

            Method setInterListenerMethod = interstitialClass.getMethod("setInterstitialListener", interstitialListenerClass);

            // The listener is attached before loadAd, so a load that completes reaches the
            // handler.
            setInterListenerMethod.invoke(interstitialManager, interstitialListenerClass.cast(interListener));

            Method loadAdMethod = interstitialClass.getMethod("loadAd");
            loadAdMethod.invoke(interstitialManager);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException |
                NoSuchMethodException | InstantiationException e) {
            // Reflection failures only print a stack trace; no ad is shown and the count has
            // already been incremented.
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if no manager was ever created; otherwise calls onDestroy on the latest one.
     */
    public void destroySASInterstitial() {
        if (interstitialManager == null) {
            return;
        }

        try {
            Class<?> interstitialClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);
            Method onDestroyMethod = interstitialClass.getMethod("onDestroy");

            onDestroyMethod.invoke(interstitialManager);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles every method of the proxied listener but acts only on onInterstitialAdLoaded, and
     * returns null for all calls.
     */
    private InvocationHandler invocationHandler = new InvocationHandler() {
        @Override
        public Object invoke(Object o, Method method, final Object[] objects) {
            if (method.getName().equals("onInterstitialAdLoaded")) {
                // Posting to the main looper runs the status check and show on the main thread,
                // whichever thread delivered the callback, and the field is read only then, so it
                // uses whatever manager is stored at that moment.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            Class<?> interstitialClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);

                            Method getAdStatusMethod = interstitialClass.getMethod("getAdStatus");
                            Object adStatus = getAdStatusMethod.invoke(interstitialManager);
                            Class<?> adStatusClass = Class.forName(AD_STATUS_CLASS_NAME);
                            Object adStatusCasted = adStatusClass.cast(adStatus);

                            // The status is compared by its string form with the third constant of
                            // the status enum, and show is invoked only on that match.
                            boolean isSucceedStatus = TextUtils.equals(adStatusCasted.toString(), adStatusClass.getEnumConstants()[2].toString());
                            if (isSucceedStatus) {
                                Method show = interstitialClass.getMethod("show");
                                show.invoke(interstitialManager);
                            }
                        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            return null;
        }
    };
}
