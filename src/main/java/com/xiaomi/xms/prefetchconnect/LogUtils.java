/*
 * Wraps Android Log at debug, info and warning levels. Every message goes out under one fixed tag
 * with the same fixed prefix, so all of this code's lines can be filtered together.
 */
package com.xiaomi.xms.prefetchconnect;

import android.util.Log;

class LogUtils {
    static void debug(String msg) {
        Log.d(tag(), "[XMS][SDK_PREFETCH_VERSION: 1.0.1] " + msg);
    }

    static void info(String msg) {
        Log.i(tag(), "[XMS][SDK_PREFETCH_VERSION: 1.0.1] " + msg);
    }

    static void warning(String msg) {
        Log.w(tag(), "[XMS][SDK_PREFETCH_VERSION: 1.0.1] " + msg);
    }

    static void warningWithException(String msg, Throwable tr) {
        Log.w(tag(), "[XMS][SDK_PREFETCH_VERSION: 1.0.1] " + msg, tr);
    }

    private static String tag() {
        return "prefetch";
    }
}
