/*
 * Stand-in for Firebase Analytics, which this host lacks. Here events and user properties go
 * nowhere: nothing is kept beyond the call.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Logs app events and user properties.
 */
public class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        // A new instance on each call, where Firebase hands back one shared instance.
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
    }

    public void setUserProperty(String name, String value) {
    }
}
