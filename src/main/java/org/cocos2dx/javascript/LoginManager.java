/*
 * Connects the game's login flow to MiCommplatform and the MiUninstallLoginMgr token store.
 * loginXM maps the login status to a result code that it passes to CySdk.native2Js, and
 * queryLoginToken reports the stored token or an error the same way. setLoginToken and
 * clearLoginToken only log their outcome. Each token method first checks isSupportUninstallReLogin
 * and skips the manager call when it returns false.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import org.cocos2dx.javascript.uninstallLogin.MiUninstallLoginMgr;
import org.json.JSONObject;

/**
 * 处理登录相关逻辑
 */
public class LoginManager {
    private static final String TAG = "LoginManager";

    public static void loginXM(Activity activity) {
        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int status, MiAccountInfo info) {
                try {
                    // Carries only Code and is sent by every failure branch. Success sends a
                    // separate object with uid and session and no Code.
                    JSONObject obj = new JSONObject();
                    obj.put("Code", status);
                    // Status 0 maps to result 0, -18004 and -12 map to 1, -18008 maps to 2, and
                    // -18006 sends nothing. Any other status, for example -5, sends 3 with
                    // {"Code":-5}.
                    switch (status) {
                        case 0: {
                            // 登录成功
                            String uid = info.getUid();
                            String session = info.getSessionId();
                            Log.d(TAG, "xxxxxxx:" + uid + "=======:" + session);
                            JSONObject json = new JSONObject();
                            json.put("uid", uid);
                            json.put("session", session);
                            CySdk.native2Js("loginXM", 0, json);
                            break;
                        }
                        case -18004:
                        case -12: {
                            CySdk.native2Js("loginXM", 1, obj);
                            break;
                        }

                        case -18008: {
                            CySdk.native2Js("loginXM", 2, obj);
                            break;
                        }

                        case -18006: {
                            // 此状态不通知JS
                            break;
                        }

                        default: {
                            CySdk.native2Js("loginXM", 3, obj);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception here, including one from a null info on success, is printed,
                    // and no loginXM result is sent.
                    e.printStackTrace();
                }
            }
        });
    }

    //用户同意隐私协议后调用MiCommSDK的onUserAgreed接口。
    public static void agreePrivacy(Activity activity) {
        Log.d(TAG, "同意隐私协议");
        // Only forwards consent; nothing in this class records it or checks it before loginXM.
        MiCommplatform.getInstance().onUserAgreed(activity);
    }

    /**
     * 清除登录凭证
     */
    public static void clearLoginToken(Activity activity) {
        // 获取实例
        MiUninstallLoginMgr mgr = MiUninstallLoginMgr.INSTANCE();
        // 判断当前系统版本号是否支持卸载重装免登录功能
        if (mgr.isSupportUninstallReLogin(activity)) {
            // 删除登录凭证
            mgr.delLoginToken(activity,
                    (success, code, token) -> {
                        // As in setLoginToken, the outcome is only logged, and nothing is sent to
                        // native2Js.
                        if (success) {
                            // 删除成功
                            Log.i(TAG, "登录token删除成功");
                        } else {
                            // 删除失败，失败原因通过code区分
                            Log.i(TAG, "登录token删除失败 code：" + code);
                        }
                    });
        } else {
            Log.i(TAG, "登录token删除失败，当前版本不支持卸载重装免登录功能");
        }
    }

    /**
     * 设置登录凭证
     */
    public static void setLoginToken(Activity activity, String gameToken) {
        // 获取实例
        MiUninstallLoginMgr mgr = MiUninstallLoginMgr.INSTANCE();
        // 判断当前系统版本号是否支持卸载重装免登录功能
        if (mgr.isSupportUninstallReLogin(activity)) {
            mgr.setLoginToken(activity, gameToken, (success, code, token) -> {
                if (success) {
                    // 缓存成功
                    Log.i(TAG, "登录token缓存成功");
                } else {
                    // 缓存失败
                    Log.i(TAG, "登录token缓存失败， code:" + code);
                }
            });
        } else {
            Log.i(TAG, "登录token缓存失败，当前版本不支持卸载重装免登录功能");
        }
    }

    /**
     * 查询登录凭证是否存在
     */
    public static void queryLoginToken(Activity activity) {
        // Captured by the callback, which fills it with gameToken on success or code on failure.
        // The unsupported branch sends it empty.
        JSONObject json = new JSONObject();
        // 获取实例
        MiUninstallLoginMgr mgr = MiUninstallLoginMgr.INSTANCE();
        try {
            // 判断当前系统版本号是否支持卸载重装免登录功能
            if (mgr.isSupportUninstallReLogin(activity)) {
                mgr.queryLoginToken(activity, (status, code, token) -> {
                    // An exception while building or sending the result is swallowed, so no
                    // queryLoginToken result reaches native2Js in that case.
                    try {
                        // Result codes are 0 with gameToken, 1 with code, and -1 from the
                        // unsupported branch below.
                        int retCode = 1;
                        if (status) {
                            retCode = 0;
                            // 查询成功
                            // token为已缓存的登录凭证
                            json.put("gameToken", token);
                        } else {
                            // 查询失败
                            // code: 返回错误码
                            json.put("code", code);
                        }
                        CySdk.native2Js("queryLoginToken", retCode, json);
                    } catch (Exception e) {
                    }
                });
            } else {
                Log.i(TAG, "查询token缓存失败，当前版本不支持卸载重装免登录功能");
                CySdk.native2Js("queryLoginToken", -1, json);
            }
        } catch (Exception e) {
        }
    }
}
