/*
 * Keeps one lazily bound connection to a remote prefetch service and sends requests over it. Each
 * request method builds a Bundle with an action code (0 for custom params, 1 for a prefetch type).
 * sendWithTimeout then runs internalGetPrefetchResult on the common fork-join pool, and a finally
 * block schedules an unbind 80 s later. internalGetPrefetchResult is synchronized: it cancels any
 * pending unbind, binds if needed and blocks on a latch until connectionCallback reports success
 * or error, or until 30 s pass. The fields service, connectLatch and errorBundle are written by
 * the callback and read by the waiting thread. Failures come back as PrefetchResult values, not
 * exceptions.
 */
package com.xiaomi.xms.prefetchconnect;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.xms.base.Connection;
import com.xiaomi.xms.base.XmsBase;
import com.xiaomi.xms.prefetch.IPrefetchService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class PrefetchConnectManager {
    /**
     * Main-looper handler that only ever holds the delayed unbind, so cancelScheduledDisconnect
     * can clear everything on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by onSuccess and cleared by onError. A non-null value alone does not count as connected;
     * see isConnected.
     */
    private IPrefetchService service;

    /**
     * Exists only while a request waits for a bind answer. It is null otherwise, so a callback
     * that arrives late finds no latch to count down.
     */
    private CountDownLatch connectLatch;

    /**
     * Details of the last failed bind. They are handed to exactly one connect-error result and
     * then cleared.
     */
    private Bundle errorBundle;

    /**
     * Set by init and put into every request Bundle; it is null if init was never called.
     */
    private String packageName;

    /**
     * Runs in the finally block of each request, so every attempt restarts an 80 000 ms idle
     * timer. The next request cancels that timer before it uses the connection.
     */
    private void scheduleDisconnect() {
        handler.postDelayed(this::disconnect, Constants.IDLE_DISCONNECT_DELAY_MS.longValue());
    }

    public static PrefetchConnectManager getInstance() {
        return PrefetchConnectManager.Holder.INSTANCE;
    }

    /**
     * Unbinds through the same callback object that was passed to connect.
     */
    private void disconnect() {
        XmsBase.disconnect(connectionCallback);
    }

    /**
     * The same instance is passed to connect, disconnect and isAvailable.
     */
    private final Connection<IPrefetchService> connectionCallback = new Connection<IPrefetchService>() {
        @Override
        public void onError(int errorCode, String errorMsg, Bundle errorBundle) {
            LogUtils.warning("onError errorCode: " + errorCode + ", errorMessage: " + errorMsg + ", errorBundle: " + errorBundle);
            // Keeps the bundle and adds the raw code and message to it, so the next connect-error
            // result carries them. A null bundle means no details are returned.
            PrefetchConnectManager.this.errorBundle = errorBundle;
            if (PrefetchConnectManager.this.errorBundle != null) {
                PrefetchConnectManager.this.errorBundle.putInt("auth_bundle_origin_code", errorCode);
                PrefetchConnectManager.this.errorBundle.putString("auth_bundle_origin_message", errorMsg);
            }
            // Clearing the service makes isConnected false, which the waiting request reads as a
            // failed bind.
            PrefetchConnectManager.this.service = null;
            if (connectLatch != null) {
                connectLatch.countDown();
            }
            // Unbinds right away after an error instead of waiting for the idle timer.
            XmsBase.disconnect(this);
        }

        @Override
        public void onSuccess(IPrefetchService service) {
            LogUtils.debug("onSuccess service: " + service);
            // Drops any earlier error before it publishes the service and releases the waiting
            // thread.
            errorBundle = null;
            PrefetchConnectManager.this.service = service;
            if (connectLatch != null) {
                connectLatch.countDown();
            }
        }
    };

    void release() {
        LogUtils.debug("release");
        XmsBase.release();
    }

    /**
     * Synchronized, so only one request binds or sends at a time and other pool threads queue
     * here. For example, if no callback arrives within 30 000 ms, the method returns a -100 result
     * and send is never tried.
     */
    private synchronized PrefetchResult internalGetPrefetchResult(Bundle params) {
        LogUtils.debug("internalGetPrefetchResult");
        try {
            cancelScheduledDisconnect();
            if (!isConnected()) {
                // A new latch for each bind attempt, created before connect so that even an
                // immediate callback has something to count down.
                connectLatch = new CountDownLatch(1);
                XmsBase.connect(connectionCallback);
                // await returns false only when the 30 s limit passes with no callback.
                boolean isTimeout = !connectLatch.await(Constants.CONNECT_TIMEOUT_MS.longValue(), TimeUnit.MILLISECONDS);
                // Cleared before any result is built, so a callback that arrives after the wait
                // cannot touch this latch.
                connectLatch = null;
                if (isTimeout) {
                    LogUtils.warning("internalGetPrefetchResult timed out!");
                    return PrefetchResult.connectErrorResult("internalGetPrefetchResult connect timed out!");
                }
                // A callback came but the connection is not usable. The saved error bundle is
                // returned once and then cleared so a later failure cannot reuse it.
                if (!isConnected()) {
                    LogUtils.warning("internalGetPrefetchResult error.");
                    Bundle bundle = errorBundle;
                    errorBundle = null;
                    return PrefetchResult.connectErrorResult("internalGetPrefetchResult connect error.", bundle);
                }
            }
            // Reached when the connection was already usable or the bind just succeeded.
            // normalResult turns the raw reply Bundle into a result.
            Bundle result = service.send(params);
            return PrefetchResult.normalResult(result);
        } catch (Exception e) {
            LogUtils.warningWithException("internalGetPrefetchResult error", e);
            return PrefetchResult.connectErrorResult("internalGetPrefetchResult error, " + e.getMessage());
        }
    }

    void init(Context context) {
        LogUtils.debug("init");
        // The base layer is initialised with the application context, cast to Application.
        XmsBase.init((Application) context.getApplicationContext());
        packageName = context.getPackageName();
    }

    /**
     * Null or empty text is refused before the try block, so that path neither binds nor schedules
     * an unbind.
     */
    PrefetchResult sendCustomParams(String customParams, long timeoutMillis) {
        if (TextUtils.isEmpty(customParams)) {
            LogUtils.warning("sendCustomParams params are unavailable!");
            return PrefetchResult.connectErrorResult("sendCustomParams params are unavailable!");
        }
        try {
            Bundle params = new Bundle();
            params.putInt("action", 0);
            params.putString("package_name", packageName);
            params.putString("sdk_version", "1.0.1");
            params.putString("custom_params", customParams);
            return sendWithTimeout(params, timeoutMillis);
        } catch (Exception e) {
            LogUtils.warningWithException("sendCustomParams error.", e);
            return PrefetchResult.connectErrorResult("sendCustomParams error, " + e.getMessage());
        } finally {
            // Covers only the try block: a success, an error result or a caught exception all
            // restart the idle timer.
            scheduleDisconnect();
        }
    }

    /**
     * Usable only when a service is held and the base layer also reports the connection as
     * available.
     */
    private boolean isConnected() {
        return service != null && XmsBase.isAvailable(connectionCallback);
    }

    /**
     * Negative types are refused. 0 and 1 match the public constants, and other non-negative
     * values are sent unchecked.
     */
    PrefetchResult getPrefetchResult(int type, long timeoutMillis) {
        if (type < 0) {
            LogUtils.warning("getPrefetchResult params are unavailable!");
            return PrefetchResult.connectErrorResult("getPrefetchResult params are unavailable!");
        }
        try {
            Bundle params = new Bundle();
            params.putInt("action", 1);
            params.putString("package_name", packageName);
            params.putString("sdk_version", "1.0.1");
            params.putInt("type", type);
            return sendWithTimeout(params, timeoutMillis);
        } catch (Exception e) {
            LogUtils.warningWithException("getPrefetchResult error.", e);
            return PrefetchResult.connectErrorResult("getPrefetchResult error, " + e.getMessage());
        } finally {
            scheduleDisconnect();
        }
    }

    /**
     * Runs the blocking request off the calling thread so the caller can stop waiting after
     * timeoutMillis; zero or negative means no caller limit. For example, with 5000 and a request
     * still running at 5 s, the caller gets a -110 result.
     */
    private PrefetchResult sendWithTimeout(Bundle params, long timeoutMillis) {
        LogUtils.info("sendWithTimeout params: " + params + " ,timeoutInMillis: " + timeoutMillis);
        PrefetchResult result;
        CompletableFuture<PrefetchResult> future = CompletableFuture.supplyAsync(()->sendRequest(params));
        try {
            if (timeoutMillis > 0) {
                result = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
            } else {
                result = future.get();
            }
        } catch (TimeoutException e) {
            LogUtils.warningWithException("sendWithTimeout timed out!", e);
            result = PrefetchResult.timeoutResult("sendWithTimeout timed out!");
        } catch (Exception e) {
            LogUtils.warningWithException("sendWithTimeout error.", e);
            result = PrefetchResult.connectErrorResult("sendWithTimeout error, " + e.getMessage());
        }
        // cancel does not interrupt a CompletableFuture task, so after a timeout the request keeps
        // running and holds the lock until it ends.
        future.cancel(true);
        LogUtils.info("sendWithTimeout result: " + result);
        return result;
    }

    private PrefetchResult sendRequest(Bundle params) {
        return internalGetPrefetchResult(params);
    }

    /**
     * A null token removes every callback and message, which here is only the delayed unbind.
     */
    private void cancelScheduledDisconnect() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this class, and class
     * initialisation makes that thread-safe.
     */
    private static class Holder {
        private static final PrefetchConnectManager INSTANCE = new PrefetchConnectManager();
    }
}
