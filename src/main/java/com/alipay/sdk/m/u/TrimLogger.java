/*
 * Keeps listeners in a static list and sends each logged throwable, as its full stack trace text,
 * to every listener in the order they were added.
 */
package com.alipay.sdk.m.u;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.trim.CacheTrimmer;

/** The cache trimmer's logger: hands each logged error to the registered listeners. */
public final class TrimLogger {

    /**
     * Copy-on-write, so a listener can be added while logError is iterating.
     */
    private static final List<CacheTrimmer.LogListener> LISTENERS = new CopyOnWriteArrayList<>();

    private TrimLogger() {
    }

    public static void addListener(CacheTrimmer.LogListener listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    public static void logError(Throwable throwable) {
        String message = Log.getStackTraceString(throwable);
        for (CacheTrimmer.LogListener listener : LISTENERS) {
            listener.log(message);
        }
    }
}
