/*
 * Thin logging wrappers: debug discards its input, while warn and error pass to Android's Log at
 * warning and error level.
 */
package com.evvolor.market.utils;

import android.util.Log;

@SuppressWarnings({"rawtypes", "WeakerAccess"})
public class LogUtil {
    @SuppressWarnings("UnusedParameters")
    public static void debug(String tag, String message) {
    }

    @SuppressWarnings("UnusedParameters")
    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    @SuppressWarnings("UnusedParameters")
    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
