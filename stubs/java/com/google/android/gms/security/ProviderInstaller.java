/*
 * Stand-in for Google Play services' ProviderInstaller, which this host lacks. Here the host's
 * own security provider is kept, so the install reports success to its listener on the main
 * looper.
 */
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Brings the device's security provider up to date.
 */
public class ProviderInstaller {

    /**
     * Hears how the install ended.
     */
    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    public static void installIfNeededAsync(Context context, final ProviderInstallListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProviderInstalled();
            }
        });
    }
}
