package com.quarobex.android;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log under one tag.
 */
public final class LLog {

    public void info(String message) {
        Log.i("Quarobex", message);
    }

    public void warn(String message) {
        Log.w("Quarobex", message);
    }

    public void warn(String message, Throwable t) {
        Log.w("Quarobex", message, t);
    }
}
