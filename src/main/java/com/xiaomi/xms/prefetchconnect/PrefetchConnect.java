/*
 * Public static entry point that forwards every call to the manager singleton. init must run
 * first: it sets up the base layer and records the package name that each request sends, and a
 * null context is only logged and ignored. The overloads without a timeout pass -1, which means
 * the caller waits for a result without its own limit. Binding is still limited to 30 s.
 */
package com.xiaomi.xms.prefetchconnect;

import android.content.Context;

public class PrefetchConnect {

    public static final int TYPE_AFTER_INSTALLATION = 0;

    public static final int TYPE_PERIODIC = 1;

    public static PrefetchResult getPrefetchResult(int type) {
        return getPrefetchResult(type, -1);
    }

    public static void init(Context context) {
        if (context == null) {
            LogUtils.warning("context is null");
            return;
        }
        PrefetchConnectManager.getInstance().init(context);
    }

    public static void release() {
        PrefetchConnectManager.getInstance().release();
    }

    public static PrefetchResult sendCustomParams(String customParams) {
        return sendCustomParams(customParams, -1);
    }

    /**
     * Types below zero are refused by the manager with a -100 result, before any bind.
     */
    public static PrefetchResult getPrefetchResult(int type, long timeoutMillis) {
        return PrefetchConnectManager.getInstance().getPrefetchResult(type, timeoutMillis);
    }

    public static PrefetchResult sendCustomParams(String customParams, long timeoutMillis) {
        return PrefetchConnectManager.getInstance().sendCustomParams(customParams, timeoutMillis);
    }
}
