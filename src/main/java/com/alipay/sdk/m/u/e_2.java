package com.alipay.sdk.m.u;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.trim.CacheTrimmer;

/** The cache trimmer's logger: hands each logged error to the registered listeners. */
public final class e_2 {

    private static final List<CacheTrimmer.LogListener> LISTENERS = new CopyOnWriteArrayList<>();

    private e_2() {
    }

    public static void a(CacheTrimmer.LogListener listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    public static void a(Throwable throwable) {
        String message = Log.getStackTraceString(throwable);
        for (CacheTrimmer.LogListener listener : LISTENERS) {
            listener.log(message);
        }
    }
}
