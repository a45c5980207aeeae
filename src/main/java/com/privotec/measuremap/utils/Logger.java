package com.privotec.measuremap.utils;

import android.util.Log;

/**
 * Static log helper over android.util.Log. A null message (callers pass e.getMessage()) is logged
 * as "null" instead of throwing.
 */
public final class Logger {

    /**
     * No instances; every method is static.
     */
    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
