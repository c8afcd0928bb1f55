/*
 * Holds the caller's callbacks for one service connection, along with the interface proxy it
 * receives. ConnectionInfo drives it through success, error and setProgress, which record state
 * and forward to the overridable onSuccess, onError and onProgress; the hint bits decide which UI
 * aids ConnectionInfo shows.
 */
package com.xiaomi.xms.base;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public abstract class Connection<T extends IInterface> {

    private T service;
    private int hintFlag;

    /**
     * Bits are combined with OR, so HINT_FLAG_ALL is 7; without setHintFlag, hintFlag stays 0 and
     * no hint is shown.
     */
    public static final int HINT_FLAG_USER_CONFIRMATION = 1 << 0;
    public static final int HINT_FLAG_PROGRESS = 1 << 1;
    public static final int HINT_FLAG_JUMP_MARKET = 1 << 2;

    public static final int HINT_FLAG_ALL = HINT_FLAG_USER_CONFIRMATION
            | HINT_FLAG_PROGRESS | HINT_FLAG_JUMP_MARKET;

    public static final String KEY_PENDING_INTENT_JUMP_MARKET = "pending_intent_jump_market";

    public abstract void onSuccess(T service);

    public abstract void onError(int errorCode, String errorMessage, Bundle extras);

    public void onProgress(float progress) {
    }

    /**
     * ConnectionInfo reads these flags once in its constructor, so a later change has no effect on
     * an existing ConnectionInfo.
     */
    public final void setHintFlag(int flag) {
        this.hintFlag = flag;
    }

    final void success(T service) {
        this.service = service;
        onSuccess(service);
    }

    final void error(int errorCode, String errorMessage, Bundle extras) {
        // An error that arrives while the stored service's binder is still alive and answers ping
        // is dropped, and onError is not called.
        if (isServiceAvailable()) return;
        this.service = null;
        onError(errorCode, errorMessage, extras);
    }

    final void setProgress(float progress) {
        onProgress(progress);
    }

    final boolean needShowHint(int hint) {
        // Example: with flag 6 (PROGRESS | JUMP_MARKET), needShowHint(1) computes 1 & 6 = 0, which
        // gives false.
        return (hint & hintFlag) != 0;
    }

    final boolean isServiceAvailable() {
        T localService = service;
        if (localService == null) return false;

        IBinder binder;
        return (binder = localService.asBinder()) != null && binder.isBinderAlive() && binder.pingBinder();
    }
}
