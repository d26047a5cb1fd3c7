package com.alvetra.utils;

import android.util.Log;

/**
 * Writes the app's debug and error messages to the Android log.
 */
public class FileLog {
    private static final String TAG = "alvetra";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
