// Stand-in for the device's prefetch service behind the XMS core (package com.xiaomi.xmsf): holds
// the packages prefetched for each app, answers a query (action 1) with a file descriptor of the
// app's package or with a code, and keeps custom params (action 0) and every request it received.
package standins.xmsf;

import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.xiaomi.xms.prefetch.IPrefetchService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrefetchService extends IPrefetchService.Stub {

    public static final int RESULT_SUCCESS = 0;
    /** Nothing prefetched for the asking package. */
    public static final int RESULT_NO_PACKAGE = 1;
    /** The request's action or package name is missing or unknown. */
    public static final int RESULT_BAD_REQUEST = 2;
    /** The prefetched file cannot be opened. */
    public static final int RESULT_IO_ERROR = 3;

    private final Map<String, File> packages = new ConcurrentHashMap<>();
    private final Map<String, String> customParams = new ConcurrentHashMap<>();
    private final List<Bundle> requests = Collections.synchronizedList(new ArrayList<>());
    private final ThreadLocal<ParcelFileDescriptor> sent = new ThreadLocal<>();

    /** Makes file the package prefetched for packageName. */
    public void putPackage(String packageName, File file) {
        packages.put(packageName, file);
    }

    public String customParams(String packageName) {
        return customParams.get(packageName);
    }

    public List<Bundle> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = super.onTransact(code, data, reply, flags);
        // The reply carries its own copy of a sent descriptor; the service closes its one.
        ParcelFileDescriptor fd = sent.get();
        sent.remove();
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
        return handled;
    }

    @Override
    public Bundle send(Bundle params) {
        Bundle result = new Bundle();
        if (params == null) {
            return answer(result, RESULT_BAD_REQUEST, "no request");
        }
        requests.add(new Bundle(params));
        String packageName = params.getString("package_name");
        int action = params.getInt("action", -1);
        if (packageName == null || packageName.isEmpty()) {
            return answer(result, RESULT_BAD_REQUEST, "no package name");
        }
        if (action == 0) {
            String custom = params.getString("custom_params");
            if (custom == null) {
                return answer(result, RESULT_BAD_REQUEST, "no custom params");
            }
            customParams.put(packageName, custom);
            return answer(result, RESULT_SUCCESS, "custom params saved");
        }
        if (action != 1) {
            return answer(result, RESULT_BAD_REQUEST, "unknown action " + action);
        }
        File file = packages.get(packageName);
        if (file == null) {
            return answer(result, RESULT_NO_PACKAGE, "nothing prefetched for " + packageName);
        }
        try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            sent.set(fd);
            result.putParcelable("file_descriptor", fd);
        } catch (FileNotFoundException e) {
            return answer(result, RESULT_IO_ERROR, e.getMessage());
        }
        Bundle extra = new Bundle();
        extra.putInt("type", params.getInt("type"));
        extra.putLong("size", file.length());
        result.putBundle("result_extra_bundle", extra);
        return answer(result, RESULT_SUCCESS, "prefetched package " + file.getName());
    }

    private static Bundle answer(Bundle result, int code, String message) {
        result.putInt("result_code", code);
        result.putString("result_msg", message);
        return result;
    }
}
