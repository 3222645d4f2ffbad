package com.melvarex.utils;

/**
 * The app's own logging entry point: a thin wrapper that hands debug and error messages to
 * android.util.Log.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
