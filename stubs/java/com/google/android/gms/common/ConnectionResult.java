/*
 * Stand-in for Google Play services' ConnectionResult, which this host lacks: holds the code
 * GoogleApiAvailability answers with.
 */
package com.google.android.gms.common;

/**
 * Result codes of Google Play services.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
