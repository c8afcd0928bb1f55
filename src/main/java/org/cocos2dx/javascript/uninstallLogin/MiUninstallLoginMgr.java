package org.cocos2dx.javascript.uninstallLogin;

import android.app.Activity;
import android.os.Bundle;

import com.xiaomi.uninstallreloginsdk.Constants;
import com.xiaomi.uninstallreloginsdk.UninstallReLoginManager;

import kotlin.Unit;

/**
 * The game's face of the uninstall-relogin service: login tokens kept by the device across a
 * reinstall. Each callback gets whether the call succeeded, the service's result code and, for a
 * query, the token.
 */
public class MiUninstallLoginMgr {
    /** The key under which the service returns the stored token. */
    private static final String KEY_TOKEN = "data";
    private static final MiUninstallLoginMgr instance = new MiUninstallLoginMgr();

    public interface Callback {
        void onResult(boolean success, int code, String token);
    }

    public static MiUninstallLoginMgr INSTANCE() {
        return instance;
    }

    public boolean isSupportUninstallReLogin(Activity activity) {
        return UninstallReLoginManager.INSTANCE.isSupportUninstallReLogin(activity);
    }

    public void setLoginToken(Activity activity, String token, Callback callback) {
        UninstallReLoginManager.INSTANCE.setLoginToken(activity, token, (code, bundle) -> deliver(callback, code, bundle));
    }

    public void queryLoginToken(Activity activity, Callback callback) {
        UninstallReLoginManager.INSTANCE.queryData(activity, (code, bundle) -> deliver(callback, code, bundle));
    }

    public void delLoginToken(Activity activity, Callback callback) {
        UninstallReLoginManager.INSTANCE.deleteData(activity, (code, bundle) -> deliver(callback, code, bundle));
    }

    private static Unit deliver(Callback callback, int code, Bundle bundle) {
        callback.onResult(code == Constants.ResultCallbackCode.SUCCESS, code, bundle == null ? null : bundle.getString(KEY_TOKEN));
        return Unit.INSTANCE;
    }
}
