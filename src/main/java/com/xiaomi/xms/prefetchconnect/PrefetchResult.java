/*
 * Immutable outcome of a request: an optional file descriptor, a status code, a message and an
 * extra Bundle. It is built from a service reply, from a connect failure with code -100, or from a
 * caller timeout with code -110. Only code 0 counts as success.
 */
package com.xiaomi.xms.prefetchconnect;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

public class PrefetchResult {
    /**
     * Present only when a service reply includes one; both error factories leave it null.
     */
    private final ParcelFileDescriptor fd;

    private final int code;

    private final String message;

    private final Bundle extraBundle;

    private PrefetchResult(ParcelFileDescriptor fd, int code, String message, Bundle extraBundle) {
        this.fd = fd;
        this.code = code;
        this.message = message;
        this.extraBundle = extraBundle;
    }

    static PrefetchResult connectErrorResult(String message) {
        return connectErrorResult(message, null);
    }

    /**
     * Reads fixed keys from the reply. A missing key gives null, or 0 for result_code, so a reply
     * without a code reads as a success.
     */
    static PrefetchResult normalResult(Bundle bundle) {
        if (bundle == null) {
            LogUtils.warning("Bundle is null.");
            // A null reply is reported with the same -100 code as a connect failure.
            return new PrefetchResult(null, -100, "Bundle is null.", null);
        }
        ParcelFileDescriptor fd = bundle.getParcelable("file_descriptor");
        int code = bundle.getInt("result_code");
        String message = bundle.getString("result_msg");
        Bundle extraBundle = bundle.getBundle("result_extra_bundle");
        return new PrefetchResult(fd, code, message, extraBundle);
    }

    static PrefetchResult timeoutResult(String message) {
        return new PrefetchResult(null, -110, message, null);
    }

    public int getCode() {
        return code;
    }

    public Bundle getExtraBundle() {
        return extraBundle;
    }

    public ParcelFileDescriptor getFd() {
        return fd;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "PrefetchResult{" +
                "fd=" + fd +
                ", code=" + code +
                ", message='" + message + '\'' +
                ", extraBundle=" + extraBundle +
                '}';
    }

    /**
     * extraBundle carries the bind error details when they are known, and is otherwise null.
     */
    static PrefetchResult connectErrorResult(String message, Bundle extraBundle) {
        return new PrefetchResult(null, -100, message, extraBundle);
    }
}
