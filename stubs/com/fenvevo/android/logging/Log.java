package com.fenvevo.android.logging;

/**
 * Stand-in for the card-reader SDK's logging class, which no registry serves: writes errors to
 * android.util.Log.
 */
public class Log {
    private static final String TAG = "fenvevo";

    public static void e(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }
}
