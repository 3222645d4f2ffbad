/*
 * Stand-in for Google Play Billing's BillingClientStateListener, which this host lacks: told on
 * the main looper when the store stand-in's connection is made.
 */
package com.android.billingclient.api;

/**
 * Hears about the billing service connection.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
