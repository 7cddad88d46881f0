package com.brironia.mobile.android.radiationdetection.Utils;

/**
 * Logging wrapper of the app; logging can be switched off in one place.
 */
public class Log {

    public static boolean enabled = true;

    public static void e(String tag, String msg) {
        if (enabled) {
            android.util.Log.e(tag, "" + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            android.util.Log.i(tag, "" + msg);
        }
    }
}
