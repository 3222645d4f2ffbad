/*
 * Stand-in for Fabric, which this host lacks: with() just keeps the kits it is given; none of
 * them sends anything here.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Holds the Fabric kits the app starts.
 */
public class Fabric {
    private static Fabric singleton;

    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        // Each call replaces the singleton, where Fabric keeps the one made by the first call.
        singleton = new Fabric(kits);
        return singleton;
    }
}
