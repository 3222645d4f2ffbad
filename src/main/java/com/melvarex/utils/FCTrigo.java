package com.melvarex.utils;

/**
 * Cosine and sine tables indexed by whole degrees (0..359), so animations can look angles up
 * instead of computing them on every frame.
 */
public class FCTrigo {
    /**
     * The index must already be reduced to 0..359; a negative angle or 360 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final float[] g_oCOS = new float[360];
    public static final float[] g_oSIN = new float[360];

    static {
        for (int nDegree = 0; nDegree < 360; nDegree++) {
            // Values are rounded, so g_oCOS[90] is about 6e-17 rather than exactly 0.
            g_oCOS[nDegree] = (float) Math.cos(Math.toRadians(nDegree));
            g_oSIN[nDegree] = (float) Math.sin(Math.toRadians(nDegree));
        }
    }
}
