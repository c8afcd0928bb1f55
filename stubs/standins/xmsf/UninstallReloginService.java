// Stand-in for the device's "uninstall_relogin" service behind the XMS core (package
// com.xiaomi.xmsf): keeps one login token per package across the app's reinstalls and answers
// each call through IResultCallback with the Constants.ResultCallbackCode codes.
package standins.xmsf;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.uninstallreloginsdk.Constants;
import com.xiaomi.xms.uninstallrelogin.IResultCallback;
import com.xiaomi.xms.uninstallrelogin.IUninstallRelogin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UninstallReloginService extends IUninstallRelogin.Stub {

    /** Key of the saved token in a successful queryData result. */
    public static final String KEY_DATA = "data";

    private final Map<String, String> saved = new ConcurrentHashMap<>();

    /** The token saved for a package, or null. */
    public String savedData(String packageName) {
        return saved.get(packageName);
    }

    @Override
    public void setData(String packageName, String data, IResultCallback callback) throws RemoteException {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(data)) {
            answer(callback, Constants.ResultCallbackCode.FAIL_ILLEGAL_PARAMS, null);
            return;
        }
        saved.put(packageName, data);
        answer(callback, Constants.ResultCallbackCode.SUCCESS, null);
    }

    @Override
    public void queryData(String packageName, IResultCallback callback) throws RemoteException {
        String data = packageName == null ? null : saved.get(packageName);
        if (data == null) {
            answer(callback, Constants.ResultCallbackCode.FAIL_NO_DATA_SAVE, null);
            return;
        }
        Bundle result = new Bundle();
        result.putString(KEY_DATA, data);
        answer(callback, Constants.ResultCallbackCode.SUCCESS, result);
    }

    @Override
    public void deleteData(String packageName, IResultCallback callback) throws RemoteException {
        if (packageName == null || saved.remove(packageName) == null) {
            answer(callback, Constants.ResultCallbackCode.FAIL_NO_DATA_SAVE, null);
            return;
        }
        answer(callback, Constants.ResultCallbackCode.SUCCESS, null);
    }

    private static void answer(IResultCallback callback, int code, Bundle result) throws RemoteException {
        if (callback != null) {
            callback.onResult(code, result);
        }
    }
}
