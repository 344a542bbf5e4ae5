package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for SafeDK's Logger, whose instrumentation marks calls in the SDK with Logger.d: the line
 * goes to the Android log at debug level.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
