package com.xiaomi.xms.core;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Reads one state update that the core sends through IXmsServiceCallback: state 1 carries the
 * service binder, 0 an error code, message and extras, 2 a progress fraction and 3 the
 * user-confirmation intent.
 */
public class StateUpdateInfo {

    private final Bundle bundle;

    public StateUpdateInfo(Bundle bundle) {
        this.bundle = bundle;
    }

    public int getStateCode() {
        return bundle.getInt("state_code", -1);
    }

    public IBinder getBinder() {
        return bundle.getBinder("binder");
    }

    public int getErrorCode() {
        return bundle.getInt("error_code");
    }

    public String getErrorMessage() {
        return bundle.getString("error_message");
    }

    public Bundle getExtras() {
        return bundle.getBundle("extras");
    }

    public float getProgress() {
        return bundle.getFloat("progress");
    }

    public PendingIntent getIntent() {
        return bundle.getParcelable("intent");
    }
}
