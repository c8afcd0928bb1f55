/*
 * Bridges a Cocos JavaScript game and native Android services in both directions. JS sends JSON
 * commands into eventMgr, which parses them on the UI thread and routes each "message" name to ad,
 * login, push, crash-reporting, network, clipboard and device helpers. Replies go back through
 * native2Js, which wraps them as {message, result, data} and evaluates a call to
 * jsController.androidMsgHandle on the Cocos GL thread. Replies produced before JS asks for
 * getAppInfo are held in a static queue and flushed right after the getAppInfo reply, because that
 * call is what sets cocosSdkInited. init must run first with the main activity, since nearly every
 * handler dereferences it. Referrer values from setLaunchRefer and scheme query data from
 * initSchemeData stay in memory until JS requests them through getLauncherData.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.google.gson.Gson;
import com.xiaomi.ad.common.util.MLog;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdImage;
import com.xiaomi.ad.mediation.feedad.MMFeedAd;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.cocos2dx.javascript.bean.SelfRenderAdBean.PreloadSelfRenderAdBean;
import org.cocos2dx.javascript.bean.SelfRenderAdBean.SelfRenderAdBean;
import org.cocos2dx.javascript.bi.BIManager;
import org.cocos2dx.javascript.meaage.Message;
import org.cocos2dx.javascript.push.XmPush;
import org.cocos2dx.javascript.quickAd.QuickAd;
import org.cocos2dx.javascript.util.ClipboardHelper;
import org.cocos2dx.javascript.util.ClipboardReader;
import org.cocos2dx.javascript.util.ConstDefines;
import org.cocos2dx.javascript.util.ImageDownloader;
import org.cocos2dx.javascript.util.InsertAdHelper;
import org.cocos2dx.javascript.util.LogManager;
import org.cocos2dx.javascript.util.NetUtils;
import org.cocos2dx.javascript.util.OSSManager;
import org.cocos2dx.javascript.util.SelfRenderAdHelper;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eagerly created singleton with a private constructor. Most bridge state is static, so instance
 * and static members share the same values; only backSwitch, scheneInied and query live on the
 * instance.
 */
public class CySdk {
    /**
     * SharedPreferences file and key for the first-install flag; setLaunchRefer is the only method
     * here that reads or writes them.
     */
    private static final String PREF_NAME = "app_install_pref";
    private static final String FIRST_INSTALL_KEY = "is_first_install";
    private final static String TAG = "cySdk";
    private final static CySdk instance = new CySdk();
    /**
     * Cached OAID; the empty string means no identifier callback has succeeded yet, and getOaid
     * uses that to decide whether to query the identifier SDK again.
     */
    private static String OAID = "";
    /**
     * Stays false until JS calls getAppInfo; while false, native2Js buffers every reply instead of
     * evaluating it.
     */
    public static boolean cocosSdkInited = false;
    /**
     * FIFO buffer of replies produced before the JS side is ready, drained by releaseMsgQueue;
     * access goes through static synchronized methods, so it is guarded by the class lock.
     */
    private static  ArrayList<Message> msgQueue = new ArrayList<Message>(){};
    /**
     * Defaults to on; JS changes it through the "changeBackSwitch" command, and getBackSwitch
     * exposes it to callers outside this class.
     */
    private boolean backSwitch = true;
    /**
     * Launch and install referrer strings stay empty until setLaunchRefer stores them, and
     * getLauncherData reports them as they stand at the time of the request.
     */
    private static String installInfo = "";
    private static String launchInfo = "";
    private static String installPackageName = "";
    private static String fromLaunchInfo = "";

    /**
     * Set only by setLaunchRefer and sent to JS as "closeCustomAd" in the getAppInfo reply, so it
     * reads false if getAppInfo runs first.
     */
    private static boolean isCloseCustomAd = false;
    private static int overTimeCount = 0;
    /**
     * Main activity supplied by init; handlers use it as Context, as the UI-thread runner and for
     * its own game-specific methods, so calls made before init fail with a NullPointerException.
     */
    private static AppActivity mainActive = null;
    /**
     * One-shot guard for initSchemeData; it is set only after an intent that actually carries a
     * data URI has been parsed.
     */
    private boolean scheneInied = false;
    /**
     * Query parameters from the launch URI as a flat JSON object, or null when no URI was seen;
     * getLauncherData forwards it.
     */
    private JSONObject query = null;
    public static CySdk getInstance() {
        return instance;
    }
    private CySdk() {
    }

    /**
     * Empty strings are ignored; any other value, including a repeat, is passed to
     * ConstDefines.hapHookWhiteList.add. A null argument would throw on isEmpty.
     */
    public static  void addHapHookWhiteList(String whiteItem) {
        if (whiteItem.isEmpty()) return;
        ConstDefines.hapHookWhiteList.add(whiteItem);
    }

    // 原生 -> js
    public static synchronized void native2Js(String message, Number result, JSONObject data) {
        // Before getAppInfo has run, the reply is only recorded; releaseMsgQueue later resends it
        // through this same method in the order it arrived.
        if (!cocosSdkInited) {
            Message msg = new Message();
            msg.message = message;
            msg.result = result;
            msg.data = data;
            msgQueue.add(msg);
            return;
        }
        try {
            // Envelope read by jsController.androidMsgHandle; with org.json, putting a null value
            // removes the key, so a call with null data yields an envelope without a "data" field.
            final JSONObject res = new JSONObject();
            res.put("message", message);
            res.put("result", result);
            res.put("data", data);
            final String json = res.toString();
            Log.d(TAG, "原生发：" + json);
            // Whatever thread calls native2Js (UI thread, SDK worker thread or a handler), the
            // script is posted to the Cocos GL thread through runOnGLThread before evalString
            // runs.
            Cocos2dxHelper.runOnGLThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The JSON text is spliced in as a JS object literal, and the
                        // globalThis/jsController check means a reply arriving before the
                        // controller script exists is silently dropped rather than raising a
                        // script error.
                        Cocos2dxJavascriptJavaBridge.evalString("if(globalThis&&globalThis['jsController']){jsController.androidMsgHandle(" + json + ");}");
                    }
                }
            );
        } catch (JSONException e) {
            // A serialization failure is only logged, so JS receives nothing for that message.
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Must be the first call into this class: it stores the activity used by every other method
     * and registers the self-render ad listener so ad events are forwarded to JS.
     */
    public static void init(final AppActivity mainActive) {
        Log.d("JS", "主Activity初始化");
        CySdk.mainActive = mainActive;
        getInstance().initSelfRenderListenser();
    }

    /**
     * Called once cocosSdkInited is true, so each resent message goes straight to the GL thread;
     * the class lock is reentrant, which lets native2Js be called while it is already held.
     */
    private static synchronized void releaseMsgQueue() {
        while (!msgQueue.isEmpty()) {
            // Removing from index 0 keeps arrival order, e.g. queued [onPreload, getOaid] are
            // evaluated onPreload first, then getOaid.
            Message message = msgQueue.remove(0);
            native2Js(message.message, message.result, message.data);
        } 
    }

    /**
     * 获取设备品牌
     * @return 设备品牌字符串
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 获取设备型号
     * @return 设备型号字符串
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 获取应用信息
     */
    public static void getAppInfo() {
        // The flag is flipped before the reply is built, so this reply and every later one bypass
        // the queue; JS has to request getAppInfo once to start delivery of anything buffered.
        cocosSdkInited = true;
        // 获取 PackageManager 实例
        PackageManager packageManager = mainActive.getPackageManager();
        JSONObject data = new JSONObject();
        try {
            // 获取当前应用的 PackageInfo
            PackageInfo packageInfo = packageManager.getPackageInfo(mainActive.getPackageName(), 0);
            // 获取版本号
            String versionName = packageInfo.versionName;
            // 获取包名
            String packageName = packageInfo.packageName;
            // 获取系统版本
            String osVersion = Build.VERSION.RELEASE;
            // 获取设备型号
            String deviceModel = getDeviceModel();
            // 获取设备品牌
            String deviceBrand = getDeviceBrand();
            Log.d("JS", "Version:" + versionName + ", PackageName:" + packageName + ", model:" + deviceModel + ", brand:" + deviceBrand);
            data.put("appVersion", versionName);
            data.put("appPackageName", packageName);
            data.put("deviceModel", deviceModel);
            data.put("deviceBrand", deviceBrand);
            data.put("osVersion", osVersion);
            // 设备制造商取 Build.MANUFACTURER
            data.put("deviceManufacturer", Build.MANUFACTURER.toLowerCase());
            data.put("closeCustomAd", isCloseCustomAd);

            SharedPreferences settings = mainActive.getSharedPreferences("local_storage_shared", Context.MODE_PRIVATE);
            // Read from the shared "local_storage_shared" file (default 0); this local variable
            // hides the static overTimeCount field, which is left untouched.
            int overTimeCount = settings.getInt("ExitGameCount", 0);
            data.put("overTimeCount", overTimeCount);

            // Falls back to the literal "default" when the key was never written.
            data.put("ab_xms", settings.getString("ab_xms", "default"));

        } catch (Exception e) {
            // Any failure, including a missing package entry, becomes a RuntimeException; when
            // this runs from eventMgr it is caught there, so neither getAppInfo nor the queued
            // messages are sent.
            throw new RuntimeException(e);
        }
        // getAppInfo is sent before the queue is drained, so JS sees it ahead of the replies that
        // were buffered earlier.
        native2Js("getAppInfo", 0, data);
        releaseMsgQueue();
    }

    /**
     * 获取屏幕信息
     */
    public static void getScreenDensity() {
        // Reads the default display's density through the WindowManager metrics and replies with
        // message "getScreenDensity".
        WindowManager windowManager = (WindowManager) mainActive.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        float density = displayMetrics.density;
        JSONObject data = new JSONObject();
        // Besides replying, the density is stored globally in ConstDefines.deviceDensity for other
        // native code.
        ConstDefines.deviceDensity = density;
        try {
            data.put("density", density);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        native2Js("getScreenDensity", 0, data);
    }

    /**
     * Fetches the OAID through MdidSdkHelper on first use and replies "getOaid" with {oaid}; after
     * a successful callback the value is cached, so later calls answer immediately from memory.
     */
    private void getOaid() {
        // Compared with Objects.equals against the empty string, so only an uncached OAID triggers
        // the SDK query.
        if (Objects.equals(OAID, "")) {
            final IIdentifierListener listener = new IIdentifierListener() {
                @Override
                public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                    // A null supplier or an unsupported result ends here without any reply, so JS
                    // must not wait indefinitely for "getOaid".
                    if (idSupplier ==null){
                        return;
                    }
                    if(idSupplier.isSupported()){
                        // The value is cached in the static field, which is also what initQuickAd
                        // later passes on.
                        OAID = idSupplier.getOAID();//主要调用
                        JSONObject data = new JSONObject();
                        try {
                            data.put("oaid", OAID);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        native2Js("getOaid", 0, data);
                        // The OAID is also handed to BuglySdk as the unique id, but only on this
                        // first fetch path, not when replying from the cache.
                        BuglySdk.updateUniqueId(OAID);
                    }
                }
            };

            // InitSdk's return code only chooses a log line; whatever it is, the reply to JS comes
            // only from the listener, and codes not listed fall into the final branch.
            int code = MdidSdkHelper.InitSdk(mainActive, true, listener);
            if (code == 1008612) {
                Log.d(TAG, "获取OAID：不支持的设备");
            } else if (code == 1008613) {
                Log.d(TAG, "获取OAID：加载配置文件出错");
            } else if (code == 1008611) {
                Log.d(TAG, "获取OAID：不支持的设备厂商");
            } else if (code == 1008614) {
                Log.d(TAG, "获取OAID：获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程");
            } else if (code == 1008615) {
                Log.d(TAG, "获取OAID：反射调用出错");
            } else {
                Log.d(TAG, "获取OAID：获取成功");
            }
        } else {
            // Cached path: reply right away with the stored OAID without calling the identifier
            // SDK again.
            JSONObject data = new JSONObject();
            try {
                data.put("oaid", OAID);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            native2Js("getOaid", 0, data);
        }
    }

    /**
     * Describes the ad currently held by SelfRenderAdHelper, not the ad passed to the callback,
     * for the "onShow" event.
     */
    private static JSONObject getSelfRenderAdInfoData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("object", "nativeAd");
        MMFeedAd curMMFeedAd = SelfRenderAdHelper.getInstance().getCurMMFeedAd();
        JSONObject adInfo = new JSONObject();
        adInfo.put("adId", curMMFeedAd.getAdId());
        adInfo.put("title", curMMFeedAd.getTitle());
        adInfo.put("desc", curMMFeedAd.getDescription());
        // A missing icon stores null, which removes the "icon" key, so JS must treat it as
        // optional.
        adInfo.put("icon", curMMFeedAd.getIcon() == null ? null : curMMFeedAd.getIcon().getUrl());
        // When the ad has no image list the "imgUrlList" key is left out entirely rather than sent
        // as an empty array.
        if (curMMFeedAd.getImageList() != null) {
            JSONArray imgUrlList = new JSONArray();
            for (MMAdImage image : curMMFeedAd.getImageList()) {
                imgUrlList.put(image.getUrl());
            }
            adInfo.put("imgUrlList", imgUrlList);
        }
        adInfo.put("logoUrl", curMMFeedAd.getAdLogo());
        adInfo.put("interactionType", curMMFeedAd.getInteractionType());
        data.put("adInfo", adInfo);
        return data;
    }

    /**
     * Minimal payload for self-render events; callers add "error" or "clickObj" fields on top of
     * it.
     */
    private static JSONObject getSelfRenderAdResData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("object", "nativeAd");
        return data;
    }

    /**
     * Answers "getLauncherData" with the scheme query and the referrer strings from the latest
     * setLaunchRefer, or empty strings if it was never called.
     */
    private void getLauncherData() {
        JSONObject data = new JSONObject();
        try {
            // query is null unless initSchemeData saw a URI, and putting null removes the key, so
            // JS then receives no "query" field.
            data.put("query", query);
            data.put("install_ref", installInfo);
            data.put("install_package_name", installPackageName);
            data.put("launch_ref", launchInfo);
            data.put("from_launch_ref", fromLaunchInfo);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        native2Js("getLauncherData", 0, data);
    }

    /**
     * Flattens URI query parameters into a JSON object of strings; an opaque URI makes Uri throw
     * UnsupportedOperationException, which is not caught here.
     */
    public JSONObject schemeToJson(Uri uri) {
        JSONObject jsonObject = new JSONObject();
        try {
            Set<String> queryParameters = uri.getQueryParameterNames();
            for (String paramName : queryParameters) {
                // Each name appears once and keeps its first value, e.g. "?a=1&a=2&b=x" gives
                // {"a":"1","b":"x"}; a flag with no value such as "?debug" gives "".
                String paramValue = uri.getQueryParameter(paramName);
                jsonObject.put(paramName, paramValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void initSchemeData (Intent intent) {
        // Once a data URI has been parsed, later intents are ignored; intents without data do not
        // set the guard, so a later intent can still supply the query.
        if (scheneInied) return;
        Uri uri = intent.getData();
        if (uri != null) {
            // 输出完整url
            Log.i(TAG, "完整url: " + uri.toString());
            // scheme
            String scheme = uri.getScheme();
            Log.i(TAG, "scheme: " + scheme);
            // host（域名或IP地址）
            String host = uri.getHost();
            Log.i(TAG, "host: " + host);
            // port（端口号，未指定则返回-1）
            int port = uri.getPort();
            Log.i(TAG, "port: " + port);
            // path（如/path/to/resource）
            String path = uri.getPath();
            Log.i(TAG, "path: " + path);
            // query（查询参数字符串）
            String query = uri.getQuery();
            Log.i(TAG, "query: " + query);
            this.query = schemeToJson(uri);
            scheneInied = true;
        }
    }

    /**
     * Lists every activity that handles MAIN/LAUNCHER and replies "getInstalledList" with [{name,
     * pkg}]; a package with several launcher activities appears once per activity.
     */
    public void getInstalledList() throws JSONException {
        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // 获取PackageManager
            PackageManager pm = mainActive.getPackageManager();
            // MATCH_ALL widens the query beyond the default matching, so activities the default
            // filtering would leave out are included as well.
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL);

            JSONObject data = new JSONObject();
            JSONArray list = new JSONArray();
            for (ResolveInfo resolveInfo : resolveInfos) {
                JSONObject app = new JSONObject();
                CharSequence label = resolveInfo.loadLabel(pm);
                app.put("name", label);
                app.put("pkg", resolveInfo.activityInfo.packageName);
                list.put(app);
            }
            data.put("list", list);
            CySdk.native2Js("getInstalledList", 0, data);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "获取已安装应用列表失败: " + e.getMessage());
            JSONObject data = new JSONObject();
            JSONObject errorObj = new JSONObject();
            errorObj.put("err_msg", e.getMessage());
            errorObj.put("err_code", 1); // 1表示应用列表获取失败
            data.put("error", errorObj);
            CySdk.native2Js("getInstalledList", 1, data);
        }
    }

    /**
     * Replies "onNetworkSignal" with the strength read through the activity; any type other than
     * "Wifi" (case-insensitive), e.g. "4G" or "", is treated as cellular.
     */
    public void getSignalStrength(String networkType) {
        try {
            int strength = 0;
            try {
                if (networkType.equalsIgnoreCase("Wifi")) {
                    // 获取WiFi信号强度
                    strength = mainActive.getWifiSignalStrength();
                } else {
                    // 获取Cellular信号强度
                    strength = mainActive.getCellularSignalStrength();
                }
            } catch (NoSuchMethodError e) {
                // If the activity method is missing at runtime, strength stays 0 and a reply is
                // still sent.
                e.printStackTrace();
            }

            Log.d("JS", (networkType.equalsIgnoreCase("Wifi") ? "Wifi" : "Cellular") + "信号强度：" + strength);

            // 通过 onNetworkSignal 把信号强度发给 js
            JSONObject data = new JSONObject();
            data.put("networkTypeName", (networkType.equalsIgnoreCase("Wifi") ? "Wifi" : "Cellular"));
            data.put("networkValue", strength);
            CySdk.native2Js("onNetworkSignal", 0, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards a native hap-hook event to JS unchanged as "onHapHook" with the operation type and
     * link.
     */
    public void hapHookCallback(String HapHookOpType, String HapHookLink) {
        try {
            JSONObject data = new JSONObject();
            data.put("HapHookOpType", HapHookOpType);
            data.put("HapHookLink", HapHookLink);
            CySdk.native2Js("onHapHook", 0, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the game-center exit flow; any return code other than 10001 does nothing, leaving the
     * game running.
     */
    public void onExitGame() {
        MiCommplatform.getInstance().miAppExit(mainActive, new OnExitListner() {
            @Override
            public void onExit(int code) {
                if (code == 10001) {
                    // 用户确认退出游戏时收到此返回码，随后结束当前进程
                    if (mainActive != null) {
                        // Lets the activity record the exit before the process is killed.
                        mainActive.checkUserExitGame();
                    }
                    // The Handler is bound to the looper of the thread running onExit, so the
                    // countdown runs on that thread.
                    final Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        int count = 0;
                        @Override
                        public void run() {
                            // Trace: first run count=1, logs "0秒" and reposts after 1000 ms;
                            // second run count=2, removes itself and kills the process, so exit
                            // happens about one second after confirmation.
                            count++;
                            if (count <= 1) {
                                Log.d("JS", "退出倒计时（" + (1 - count) + "秒)");
                                handler.postDelayed(this, 1000);
                            } else {
                                handler.removeCallbacks(this);
                                Log.d("JS", "退出倒计时结束");
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }
                    };
                    handler.post(runnable);
                }
            }
        });
    }

    /**
     * Read by native code outside this class; JS changes it only through the "changeBackSwitch"
     * command.
     */
    public boolean getBackSwitch() {
        return backSwitch;
    }
    
    public void setBackSwitch(boolean isOpen) {
        // The log shows the value before the change, not the new one.
        Log.d("JS", this.backSwitch + "");
        this.backSwitch = isOpen;
    }

    /**
     * Maps SelfRenderAdHelper callbacks to JS messages that all carry object "nativeAd"; result 0
     * marks a successful load and 1 an error, while show, close and click events are also sent
     * with 1.
     */
    public void initSelfRenderListenser() {
        SelfRenderAdHelper.getInstance().setListener(new SelfRenderAdHelper.AdListener() {
            @Override
            public void onPreAdLoaded(Number resCode, String resMsg) {
                try {
                    JSONObject data = getSelfRenderAdResData();
                    // The preload result code comes from the helper unchanged, so JS must
                    // interpret its values.
                    native2Js("onPreload", resCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdLoaded(Number resCode, String resMsg) {
                try {
                    JSONObject data = getSelfRenderAdResData();
                    // Successful load always reports 0; the helper's resCode and resMsg are not
                    // forwarded.
                    native2Js("onLoad", 0, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdLoadError(MMAdError adError) {
                try {
                    JSONObject data = getSelfRenderAdResData();
                    JSONObject error = new JSONObject();
                    error.put("errorCode", adError.errorCode);
                    error.put("errorMsg", adError.errorMessage);
                    data.put("error", error);
                    // Load failures reuse "onLoad" with result 1 plus the SDK error code and
                    // message, so JS tells success from failure by the result field.
                    native2Js("onLoad", 1, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdShowError(MMFeedAd mmFeedAd, MMAdError adError) {
                try {
                    JSONObject data = getSelfRenderAdResData();
                    JSONObject error = new JSONObject();
                    error.put("errorCode", adError.errorCode);
                    error.put("errorMsg", adError.errorMessage);
                    data.put("error", error);
                    // Show failures use a separate "onError" message with the same error
                    // structure.
                    native2Js("onError", 1, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdShown(MMFeedAd mmFeedAd) {
                try {
                    // Only the show event carries the full ad description built from the helper's
                    // current ad.
                    JSONObject data = getSelfRenderAdInfoData();
                    native2Js("onShow", 1, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdClose(MMFeedAd mmFeedAd) {
                try {
                    JSONObject data = getSelfRenderAdResData();
                    native2Js("onClose", 1, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // JS is notified first, then the closed ad's native resources are released.
                if (mmFeedAd != null) {
                    mmFeedAd.destroy();
                }
            }
            @Override
            public void onBtnClick(MMFeedAd mmFeedAd) {
                try {
                    JSONObject data = getSelfRenderAdResData();
                    // All three click callbacks share "onClick" and differ only in clickObj:
                    // "button", "ad" for the hot area, or "image".
                    data.put("clickObj", "button");
                    native2Js("onClick", 1, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onHotAreaClick(MMFeedAd mmFeedAd) {
                try {
                    JSONObject data = getSelfRenderAdResData();
                    data.put("clickObj", "ad");
                    native2Js("onClick", 1, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onImageClick(MMFeedAd mmFeedAd) {
                try {
                    JSONObject data = getSelfRenderAdResData();
                    data.put("clickObj", "image");
                    native2Js("onClick", 1, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Persists the referrer values to the shared "local_storage_shared" file; it does not touch
     * the in-memory copies that getLauncherData reads.
     */
    public void refreshLocalStorageReffer(String installInfo, String launchInfo, String installPackageName) {
        // 存储key-value键值对
        SharedPreferences settings = mainActive.getSharedPreferences("local_storage_shared", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit(); // 获取编辑器
        editor.putString("installInfo", installInfo);
        editor.putString("launchInfo", launchInfo);
        editor.putString("install_package_name", installPackageName);
        // Marks the referrer as handled with the string "1" on every write, including by
        // resetReffer.
        editor.putString("isHandledRefeer", "1");
        // apply writes asynchronously, so a read right after this may still see the earlier stored
        // values.
        editor.apply();
    }

    /**
     * Clears the stored referrer strings but keeps the handled marker at "1"; the static copies
     * kept by setLaunchRefer are unchanged.
     */
    public void resetReffer() {
        // 存储key-value键值对
        SharedPreferences settings = mainActive.getSharedPreferences("local_storage_shared", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit(); // 获取编辑器
        editor.putString("installInfo", "");
        editor.putString("launchInfo", "");
        editor.putString("install_package_name", "");
        editor.putString("isHandledRefeer", "1");
        editor.apply();
    }

    /**
     * Persists the referrer, clears the first-install flag on its first run, and keeps every value
     * in static fields for getLauncherData and getAppInfo.
     */
    public void setLaunchRefer(String installInfo, String launchInfo, String fromLaunchInfo, boolean isCloseCustomAd, String installPackageName) {
        refreshLocalStorageReffer(installInfo, launchInfo, installPackageName);

        SharedPreferences pref = mainActive.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so only the first call on a fresh install writes false; later calls
        // skip the write.
        boolean isFirstInstall = pref.getBoolean(FIRST_INSTALL_KEY, true);
        if (isFirstInstall) {
            pref.edit()
                .putBoolean(FIRST_INSTALL_KEY, false)
                .apply();
        }

        // These fields are static, so assigning through this updates state shared by every caller.
        this.installInfo = installInfo;
        this.launchInfo = launchInfo;
        this.fromLaunchInfo = fromLaunchInfo;
        this.isCloseCustomAd = isCloseCustomAd;
        this.installPackageName = installPackageName;
    }

    /**
     * Entry point for JS commands: the JSON text is parsed on the UI thread and its "message"
     * picks the action; mainActive is used before any try block, so init must already have run.
     */
    public static void eventMgr(final String json) {
        final CySdk that = getInstance();
        Log.d(TAG, "原生收：" + json);
        mainActive.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any parse error, missing key or helper failure inside the switch ends in the
                    // final catch, so the command is dropped and JS gets no error reply; unknown
                    // message names fall through without effect.
                    JSONObject jsonobj = new JSONObject(json);
                    String message = jsonobj.getString("message");
                    switch (message) {
                        case "updateUserId":
                            BuglySdk.updateUserId(jsonobj.getString("userId"));
                            break; 
                        case "isOverTime":
                            mainActive.changeIsOverTime(jsonobj);
                            break; 
                        case "addHttpDnsHost":
                            HttpDns.addHost(jsonobj.getString("host"), mainActive);
                            break;
                        case "initXmPush":
                            XmPush.getInstance().initPush(mainActive.getApplicationContext());
                            break;
                        case "XmPush":
                            XmPush.getInstance().fromJs(jsonobj);
                            break;
                        case "trackerEvent":
                            BIManager.trackerEvent(jsonobj);
                            break;
                        case "changeHapHookStatus":
                            String status = jsonobj.getString("status");
                            mainActive.changeHapHookStatus(status);
                            break;
                        case "addHapHookWhiteList":
                            String whiteList = jsonobj.getString("whiteList");
                            addHapHookWhiteList(whiteList);
                            break;
                        case "agreePrivacy":
                            // Privacy consent is recorded first, then the OAID query and HttpDns
                            // setup run, in this order.
                            LoginManager.agreePrivacy(mainActive);
                            that.getOaid();
                            HttpDns.init(mainActive);
                            break;
                        case "setCustomAdTestParams":
                            mainActive.setCustomAdTestParams(jsonobj); 
                            break;
                        case "showWebview":
                            String url = jsonobj.getString("url");
                            CommonUtils.openWebView(mainActive, url); 
                            break;
                        case "changeIsAtiveExitGame":
                            mainActive.changeIsAtiveExitGame(jsonobj);
                            break;
                        case "onExitGame":
                            that.onExitGame();
                            break;
                        case "getOaid":
                            that.getOaid();
                            break;
                        case "initBugly":
                            JSONArray metricTypes = jsonobj.getJSONArray("metricTypes");
                            JSONArray errShields = jsonobj.getJSONArray("errShields");
                            String version = jsonobj.getString("version");
                            BuglySdk.initBugly(mainActive.getApplicationContext(), metricTypes, errShields, version);
                            break;
                        case "ininCocosSensor":
                            Cocos2dxHelper.agreePrivace();
                            break;
                        case "initQuickAd":
                            String uid = jsonobj.getString("uid");
                            // An empty uid skips setup; otherwise the cached OAID is passed, which
                            // is still "" if the getOaid callback has not yet succeeded.
                            if (!uid.equals(""))
                                QuickAd.getInstance().init(mainActive, uid, OAID);
                            break;
                        case "loadQuickAd":
                            int loadAdUnitId = jsonobj.getInt("adUnitId");
                            QuickAd.getInstance().load(loadAdUnitId, false);
                            break;
                        case "showQuickAd":
                            int showAdUnitId = jsonobj.getInt("adUnitId");
                            QuickAd.getInstance().show(showAdUnitId);
                            break;
                        case "initAd":
                            // Success or failure of ad SDK setup is only logged; JS receives no
                            // reply for "initAd".
                            AdManager.getInstance().initMiMoNewSdk("YOUR_MIMO_APP_ID", "小米斗地主", new IMediationConfigInitListener() {
                                @Override
                                public void onSuccess() {
                                    MLog.d("cySdk", "广告sdk初始化成功");
                                }

                                @Override
                                public void onFailed(int code) {
                                    MLog.d("cySdk", "广告sdk初始化失败" + code);
                                }
                            });
                            break;
                        case "copyId":
                            ClipboardHelper.copyToClipboard(jsonobj.getString("uid"), mainActive);
                            break;
                        case "openAlbum":
                            // "type" arrives as a string and is parsed to int; a non-numeric value
                            // throws and the command is dropped.
                            AiPhoto.checkPermissions(Integer.parseInt(jsonobj.getString("type")));
                            break;
                        case "readClipboard":
                            ClipboardReader.readClipboard();
                            break;
                        case "saveImg":
                            ImageDownloader.saveImageFromUrl(jsonobj.getString("url"), mainActive);
                            break;
                        case "setBaseGameParams":
                            // Stores the game design size and release flag in ConstDefines globals
                            // for other native code.
                            ConstDefines.gameDesignWidth = jsonobj.getInt("designWidth");
                            ConstDefines.gameDesignHeight = jsonobj.getInt("designHeight");
                            ConstDefines.isRelease = jsonobj.getBoolean("isRelease");
                            Log.d("JS", "ConstDefines.isRelease : "+ConstDefines.isRelease);
                            break;
                        case "loadVideoAd":
                            String videoAdUnitId = jsonobj.getString("adId");
                            AdManager.getInstance().loadVideoAd(mainActive, videoAdUnitId);
                            break;
                        case "showVideoAd":
                            AdManager.getInstance().showVideoAd(mainActive);
                            break;
                        case "destroyVideoAd":
                            AdManager.getInstance().destroyVideoAd();
                            break;
                        case "getInstalledList":
                            that.getInstalledList(); 
                            break;
                        case "loadBannerAd":
                            String bannerAdUnitId = jsonobj.getString("adId");
                            AdManager.getInstance().loadBannerAd(mainActive, bannerAdUnitId);
                            break;
                        case "showBannerAd":
                            JSONObject showStyle = jsonobj.getJSONObject("style");
                            AdManager.getInstance().showBannerAd(mainActive, showStyle);
                            break;
                        case "closeBanner":
                            AdManager.getInstance().destroyBanner();
                            break;
                        case "loadTemplateAd":
                            JSONObject templateAdInfo = jsonobj.getJSONObject("adInfo");
                            String adUnitId = templateAdInfo.getString("adUnitId");
                            // The template ad is loaded with a null second argument; only
                            // "adInfo.adUnitId" is read.
                            AdManager.getInstance().loadTemplateAd(adUnitId, null);
                            break;
                        case "showTemplateAd":
                            JSONObject templateAdShowInfo = jsonobj.getJSONObject("style");
                            // The style is nested twice, e.g. {"style":{"style":{...}}}; the inner
                            // object is what AdManager receives.
                            templateAdShowInfo = templateAdShowInfo.getJSONObject("style");
                            AdManager.getInstance().showTemplateAd(mainActive, templateAdShowInfo);
                            break;
                        case "changeTemplateAdStatus":
                            String strIsShow = jsonobj.getString("isShow");
                            boolean isAutoAdapter = jsonobj.getBoolean("isAutoAdapter");
                            JSONObject templateAdStyle = jsonobj.getJSONObject("showStyle");
                            // isShow is forwarded as a string, not parsed to a boolean.
                            AdManager.getInstance().changeTemplateAdStatus(strIsShow, templateAdStyle, isAutoAdapter);
                            break;
                        case "destoryTemplateAd":
                            AdManager.getInstance().destroyTemplateAd();
                            break;
                        case "createNativeAd":
                            JSONObject adInfo = jsonobj.getJSONObject("style");
                            // The "style" object is converted to SelfRenderAdBean through its JSON
                            // text, so JSON field names must match the bean's fields for Gson to
                            // fill them.
                            SelfRenderAdBean data = new Gson().fromJson(adInfo.toString(), SelfRenderAdBean.class);
                            Log.i("SelfRenderAdHelper", "data: " + data);
                            SelfRenderAdHelper.getInstance().loadAndShowSelfRenderAd(mainActive, data);
                            break;
                        case "showNativeAd":
                            SelfRenderAdHelper.getInstance().showAd();
                            break;
                        case "hideNativeAd":
                            SelfRenderAdHelper.getInstance().hideAd();
                            break;
                        case "destoryNativeAd":
                            boolean isNotifyRecord = jsonobj.getBoolean("isNotifyRecord");
                            SelfRenderAdHelper.getInstance().destroyAd(isNotifyRecord);
                            break;
                        case "preloadNativeAd":
                            JSONObject preloadAdInfo = jsonobj.getJSONObject("adInfo");
                            PreloadSelfRenderAdBean preloadAdData = new Gson().fromJson(preloadAdInfo.toString(), PreloadSelfRenderAdBean.class);
                            Log.i("PreloadSelfRenderAdBean", "preloadAdData: " + preloadAdData);
                            SelfRenderAdHelper.getInstance().preloadNativeAd(mainActive, preloadAdData);
                            break;
                        case "getLauncherData":
                            that.getLauncherData();
                            break;
                        case "getAppInfo":
                            // getAppInfo is static, so this call does not depend on the instance;
                            // it also releases the queued replies.
                            that.getAppInfo();
                            break;
                        case "getScreenDensity":
                            that.getScreenDensity();
                            break;
                        case "clearLocalRefeer":
                            // Only the stored copies are cleared; getLauncherData still returns
                            // the static values until setLaunchRefer runs again.
                            that.resetReffer();
                            break;
                        case "changeBackSwitch":
                            String isOpen = jsonobj.getString("isOpen");
                            // Only the exact, case-sensitive string "ON" turns the switch on;
                            // "on", "OFF" or anything else turns it off.
                            that.setBackSwitch(isOpen.equals("ON"));
                            break;
                        case "loadInsertAd":
                            String insertAdUnitId = jsonobj.getString("adUnitId");
                            InsertAdHelper.loadInsertAd(insertAdUnitId);
                            break;
                        case "showInsertAd":
                            String insertAdId = jsonobj.getString("adUnitId");
                            InsertAdHelper.showInsertAd(insertAdId);
                            break;
                        case "closeInsertAd":
                            InsertAdHelper.closeInsertAd();
                            break;
                        case "getNetworkType":
                            // Answers directly with "onNetworkType" carrying the state string from
                            // NetUtils.
                            String netType = NetUtils.getNetworkState(mainActive);
                            JSONObject res = new JSONObject();
                            res.put("type", netType);
                            native2Js("onNetworkType", 0, res);
                            break;
                        case "getSignalStrength":
                            String networkType = jsonobj.getString("networkType");
                            that.getSignalStrength(networkType);
                            break;
                        case "ping": 
                            String ip = jsonobj.getString("ip");
                            // Both "ip" and an integer "count" are required; a missing one throws
                            // and no ping runs.
                            int count = jsonobj.getInt("count");
                            PingUtils.ping(ip, count);
                            break;
                        case "initOss":
                            OSSManager.getInstance().init(mainActive, jsonobj);
                            break;
                        case "uploadLog":
                            LogManager.getInstance().getAndUploadCocosLogs(jsonobj);
                            break;
                        case "testBugly":
                            String testType = jsonobj.getString("event");
                            BuglySdk.testBugly(testType); 
                            break;
                        case "queryLoginToken":
                            LoginManager.queryLoginToken(mainActive); 
                            break;
                        case "saveLoginToken":
                            String token = jsonobj.getString("token");
                            LoginManager.setLoginToken(mainActive, token);
                            break;
                        case "loginXM":
                            LoginManager.loginXM(mainActive);
                            break;
                        case "clearLoginToken":
                            LoginManager.clearLoginToken(mainActive);
                            break;
                    }
                } catch (Exception e) {
                    // Every failure in a command is only printed, which keeps a bad JS message
                    // from crashing the UI thread but also leaves JS without an answer.
                    e.printStackTrace();
                }
            }
        });
    }

}
