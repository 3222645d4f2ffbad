/*
 * Stand-in for Google Play services' GoogleApiAvailability, which this host lacks. Here the
 * services count as available: the check answers SUCCESS, so no error is ever resolvable or shown.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

/**
 * Tells whether Google Play services can be used on the device.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }

    public String getErrorString(int errorCode) {
        // Every nonzero code reads as unknown here; the library names the codes it knows.
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
