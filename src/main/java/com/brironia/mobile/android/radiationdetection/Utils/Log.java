package com.brironia.mobile.android.radiationdetection.Utils;

/**
 * Logging of the app, handed on to the platform log.
 */
public class Log {

    public static void e(String tag, String msg) {
        // Concatenation logs a null message as the text null.
        android.util.Log.e(tag, "" + msg);
    }
}
