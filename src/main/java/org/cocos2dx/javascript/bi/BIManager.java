/*
 * Static bridge between script-side commands and the TrackerInstant analytics SDK, with
 * trackerEvent dispatching each JSON command by its trackerType to one method. init must store the
 * Application before initTracker runs, because TrackerInstant.init receives it. initTracker saves
 * province and city in static fields and starts the SDK with privacy not yet agreed. initPrivacy
 * later builds a privacy config from those fields and from the uuid saved on a successful init.
 * Init success and each track call are reported back to script through CySdk.native2Js.
 */
package org.cocos2dx.javascript.bi;

import android.app.Application;
import android.util.Log;

import com.cy.track.info.entity.SdkMode;
import com.cy.track.info.sdk.InitConfig;
import com.cy.track.info.sdk.PrivacyConfig;
import com.cy.track.info.sdk.TrackerInstant;

import org.cocos2dx.javascript.CySdk;
import org.cocos2dx.javascript.OkHttpDns;
import org.cocos2dx.javascript.util.ConstDefines;
import org.json.JSONException;
import org.json.JSONObject;

public class BIManager {

    /**
     * Null until init is called.
     */
    private static Application mApp;
    private static String TAG = "JS";
    private static String oaid = "";
    /**
     * Written only inside the success callback of initTracker, so it stays empty if initPrivacy
     * runs first.
     */
    private static String uuid = "";

    private static String province = "";
    private static String city = "";

    public static void init(Application application) {
        mApp = application;
    }

    /**
     * Does nothing when agree is false; the oaid parameter hides the static field of the same
     * name.
     */
    public static void initPrivacy(boolean agree,String oaid) {
        if (agree) {
            PrivacyConfig config = new PrivacyConfig();
            config.setOaid(oaid);//设置成功获取到的oaid值
            config.setDeviceId(uuid);
            config.setProvince(province);//设置省
            config.setCity(city);
            TrackerInstant.initPrivacy(config);
        }
    }

    public static void initTracker(JSONObject jObject) {
        try {
            // Kept in a local so the callback lambda can capture it; the uuid field is only
            // updated once the SDK reports success.
            String tmpUuid = jObject.has("uuid") ? jObject.getString("uuid") : "";
            province = jObject.has("province") ? jObject.getString("province") : "";
            city = jObject.has("city") ? jObject.getString("city") : "";

            InitConfig initConfig = new InitConfig(ConstDefines.SC_SDK_APP_ID, ConstDefines.isRelease ? SdkMode.PROD : SdkMode.TEST);
            initConfig.setOkhttpDNS(OkHttpDns.getInstance());
            // Starts with privacy not agreed; a later initPrivacy(true) call passes the device
            // data.
            initConfig.setAgreePrivacy(false);
            initConfig.setCallback((code, message) -> {
                // Code 0 means success; any other code is only printed to standard error, so
                // script gets no onInitSCSDK reply.
                if (code == 0) {
                    Log.d(TAG, "数仓SDK初始化成功！");
                    try {
                        if (!tmpUuid.isEmpty()) {
                            uuid = tmpUuid;
                            Log.d(TAG, "设置uuid: " + uuid + "到device_id");
                            TrackerInstant.setDeviceId(uuid);
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("result", "success");
                        CySdk.native2Js("onInitSCSDK", 0, jsonObject);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    System.err.println("Tracker init failed: " + message);
                }
            });
            TrackerInstant.init(mApp, initConfig);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void login(String data) {
        // Empty ids are rejected with a warning; a null string would throw on isEmpty instead.
        if (data.isEmpty()) {
            Log.w(TAG, "用户ID不能为空！");
            return;
        }
        TrackerInstant.login(data);
    }

    public static void setDeviceId(String data) {
        if (data.isEmpty()) {
            Log.w(TAG, "设备ID不能为空！");
            return;
        }
        TrackerInstant.setDeviceId(data);
    }

    public static void setDynamicProp(JSONObject data) {
        if (data == null) {
            Log.w(TAG, "设置动态属性参数不能为空！");
            return;
        }
        TrackerInstant.setDynamicProp(data);
    }

    public static void setOaid(String data) {
        if (data.isEmpty()) {
            Log.w(TAG, "用户oaid不能为空！");
        }
    }

    public static void setPublicProp(JSONObject data) {
        if (data == null) {
            Log.w(TAG, "设置公共属性参数不能为空！");
            return;
        }
        TrackerInstant.setPublicProp(data);
    }

    public static void setUserId(String data) {
        if (data.isEmpty()) {
            Log.w(TAG, "用户ID不能为空！");
            return;
        }
        TrackerInstant.setUserId(data);
    }

    public static void track(String eventId, JSONObject jsonEvt) {
        if (eventId.isEmpty()) {
            Log.w(TAG, "埋点事件ID不能为空！");
            return;
        }
        if (jsonEvt == null) {
            Log.w(TAG, "埋点事件不能为空！");
            return;
        }
        // The script reply is sent after the event is handed to the SDK, and it carries the event
        // id back.
        TrackerInstant.track(eventId, jsonEvt);
        //js回调
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", "success");
            jsonObject.put("evt_id", eventId);
            CySdk.native2Js("onTrackEvent", 0, jsonObject);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static void trackerEvent(JSONObject data) {
        try {
            // Unknown trackerType values fall through silently; a missing key throws
            // JSONException, which is logged and rethrown as RuntimeException. For example,
            // {trackerType: track, evt_id: e1, event: {...}} calls track("e1", event).
            switch (data.getString("trackerType")) {
                case "init" -> initTracker(data.getJSONObject("initConfig"));
                case "setPublicProp" -> setPublicProp(data.getJSONObject("publicProp"));
                case "setDynamicProp" -> setDynamicProp(data.getJSONObject("dynamicProp"));
                case "login" -> login(data.getString("userId"));
                case "setUserId" -> setUserId(data.getString("userId"));
                case "setDeviceId" -> setDeviceId(data.getString("deviceId"));
                case "track" -> track(data.getString("evt_id"), data.getJSONObject("event"));
                // status is required, while oaid defaults to an empty string when absent.
                case "initPrivacy" -> initPrivacy(data.getBoolean("status"),data.has("oaid") ? data.getString("oaid") : "");
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            throw new RuntimeException(e);
        }
    }
}
