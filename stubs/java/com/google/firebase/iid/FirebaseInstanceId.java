/*
 * Stand-in for Firebase's FirebaseInstanceId, which this host lacks. Here the token is a random
 * UUID made once on the device and kept in SharedPreferences, handed to success listeners on the
 * main looper.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Identifies this app install for push messages.
 */
public class FirebaseInstanceId {
    private static final String PREFS_NAME = "firebase_instance_id";
    private static final String TOKEN_KEY = "token";

    public static FirebaseInstanceId getInstance() {
        // A new instance on each call, unlike Firebase's one per app; all of them read the one
        // stored token.
        return new FirebaseInstanceId();
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = applicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(TOKEN_KEY, token).apply();
        }
        return new Task<>(new InstanceIdResult(token));
    }

    // Like Firebase's default app, this takes the process's application without being given it
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
