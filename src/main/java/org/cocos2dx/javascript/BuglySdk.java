/*
 * Sets up the Bugly reporting library once from a caller-given list of module names. Afterwards it
 * forwards exceptions passed to postException unless they contain a filter word. initBugly must
 * succeed first: updateUserId, updateUniqueId and postException return without effect while
 * isInited is false. testBugly picks one of several test triggers by name, and testJSError and
 * testTraffic can also be called directly.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.bugly.traffic.a.b_2;

import d.h.a.d.a_2;
import d.h.a.d.c_2;
import d.h.a.d.f;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;

public class BuglySdk {
    private static boolean isInited = false; // 标志位，记录是否已经调用过 initbugly
    /**
     * Replaced on every initBugly call. While it is null, nothing is filtered.
     */
    private static JSONArray filterWords;
    /**
     * Set only when module lists "error" and never cleared. postException reports nothing while it
     * is false.
     */
    private static boolean errorReport = false;

    private static final String TAG = "BuglySDK"; // 日志TAG

    private static String appId = "YOUR_BUGLY_APP_ID";
    private static String appKey = "YOUR_BUGLY_APP_KEY";
    private final static String filterUrl = "https://filter.example/filter.json";


    /**
     * filterWords is set before the isInited check, so a repeat call refreshes only the filter
     * list and ignores module and appVersion. isInited is set last, so a JSONException leaves it
     * false and a later call starts over. A null module throws NullPointerException.
     */
    public static void initBugly(Context cxt,JSONArray module,JSONArray dynamicFilterWords,String appVersion){
        filterWords = dynamicFilterWords;
        if (isInited) {
            return;
        }
        // 配置 Bugly 的相关参数
        c_2 config = new c_2(appId, appKey);
        config.c("https://cloud.bugly.qq.com");

//         全局参数
        config.o = "";
        config.p = Build.MODEL;
        // TextUtils.isEmpty treats null and "" alike, so either falls back to
        // CommonUtils.getLocalVersion.
        if(TextUtils.isEmpty(appVersion)){
            config.l = CommonUtils.getLocalVersion(cxt);
        } else {
            config.l = appVersion;
        }
        config.m = CommonUtils.getBuildNumber(cxt);
        config.r = "Release";
        Log.d(TAG, "initBugly: appVersion" + config.l);
        Log.d(TAG, "initBugly: deviceModel" + config.p);
        Log.d(TAG, "initBugly: userId" + config.o);
        Log.d(TAG, "initBugly: buildNumber" + config.m);

        config.t = "xiaomi";
        config.s = f.e;

        config.u = true;

        config.v = true;

        config.w = true;

        final boolean disableFlow = true;
        config.q = disableFlow;

        // Each flag starts true and is cleared only by its module name below. disableFlow stays
        // true whatever module holds.
        boolean disableAnr = true;
        boolean disableCrash = true;
        boolean disableNetwork = true;

        // 关闭某个模块上报
        config.b("looper_stack"); // auto卡顿
        config.b("looper_metric"); // auto卡顿
        config.b("java_memory_ceiling_hprof"); // dump hprof
        config.b("memory_quantile"); // 内存打分
        config.b("big_bitmap"); // Bitmap 识别
        config.b("activity_leak"); // 显著内存识别
        config.b("sub_memory_quantile"); // 子项内存打分
        config.b("native_memory"); // 原生内存详情
        config.b("launch_metric"); // 多段启动
        config.b("traffic");
        config.b("traffic_detail");
        config.b("battery_element"); // 电量元素
        config.b("battery_metric"); // 电量汇总
        config.b("battery_ele_metric"); // 按元素电量汇总
        config.b("net_quality"); // 网络质量


        try {
            for(int i = 0; i< module.length();i++){
                switch (module.getString(i)) {
                    case "error":
                        errorReport = true;
                        break;
                    case "crash":
                        disableCrash = false;
                        break;
                    case "anr":
                        disableAnr = false;
                        break;
                    case "stutter":
                        config.a("looper_stack");
                        config.a("looper_metric");
                        break;
                    case "memory":
                        config.a("java_memory_ceiling_hprof"); // dump hprof
                        config.a("memory_quantile"); // 内存打分
                        config.a("big_bitmap"); // Bitmap 识别
                        config.a("activity_leak"); // 显著内存识别
                        config.a("sub_memory_quantile"); // 子项内存打分
                        config.a("native_memory"); // 原生内存详情
                        break;
                    case "startup":
                        config.a("launch_metric"); // 多段启动
                        break;
                    case "network":
                        disableNetwork = false;
                        config.a("net_quality"); // 网络质量
                        break;
                    case "traffic":
                        config.a("traffic"); // 流量
                        config.a("traffic_detail"); // 流量详情
                        break;
                    case "battery":
                        config.a("battery_element"); // 电量元素
                        config.a("battery_metric"); // 电量汇总
                        config.a("battery_ele_metric"); // 按元素电量汇总
                        break;
                }
            }

            // openHttpHandle runs before the library setup call only when "network" is listed.
            if(!disableNetwork) {
                openHttpHandle();
            }

            // 初始化 Bugly
            a_2.a(cxt, config);

//            通过模块id开启启动或者关闭某个模块
            Log.d(TAG, "initBugly: needCrash: " + !disableCrash + " needAnr: " + !disableAnr );
            // Ids 100 and 101 follow the crash flag and 102 the ANR flag. The test methods pass
            // these same ids singly.
            a_2.a(101,!disableCrash);
            a_2.a(100,!disableCrash);
            a_2.a(102,!disableAnr);

            isInited = true; // 标记为已初始化
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * For each word in order, checks exceptionType, then errorMsg, then crashStack with contains,
     * skips empty fields and stops at the first hit. With words ["Timeout"] and errorMsg "Socket
     * Timeout", the errorMsg check matches and true is returned. A null argument throws
     * NullPointerException at isEmpty.
     */
    public static boolean isInFilterWords(String exceptionType,String errorMsg,String crashStack) throws JSONException {
        // 默认上报
        if(filterWords==null) {
            return false;
        }

        boolean result = false;
        for(int i = 0; i < filterWords.length();i++){
            if(!exceptionType.isEmpty()) {
                result =  exceptionType.contains(filterWords.getString(i));
                if(result) {
                    break;
                }
            }
            if(!errorMsg.isEmpty()) {
                result =  errorMsg.contains(filterWords.getString(i));
                if(result) {
                    break;
                }
            }
            if(!crashStack.isEmpty()) {
                result =  crashStack.contains(filterWords.getString(i));
                if(result) {
                    break;
                }
            }
        }
        return result;
    }


    // okHttp 请求
    public static void openHttpHandle() {
        // Builds an OkHttpClient with default builder settings.
        d.h.a.e.c_2.a(new OkHttpClient.Builder()
                .build());
    }

    /**
     * Passes null extraInfo to the five-argument overload.
     */
    public static void postException(int type,String exceptionType, String errorMsg, String crashStack) {
        postException(type,exceptionType,errorMsg,crashStack,null);
    }

    public static void testANRCrash() {
        a_2.a(102); // 自测ANR 堆栈
    }

    public static void testBugly(String type) {
        // Names map to 0 to 5 and then to a test method. An unknown name leaves -1, which matches
        // no case, so nothing runs.
        int crashModule = -1;
        switch (type) {
            case "javaCrash":
                crashModule = 0;
                break;
            case "ANRCrash":
                crashModule = 1;
                break;
            case "nativeCrash":
                crashModule = 2;
                break;
            case "OOMCrash":
                crashModule = 3;
                break;
            case "longLag":
                crashModule = 4;
                break;
            case "testTraffic":
                crashModule = 5;
                break;
        }
        switch (crashModule) {
            case 0:
                testJavaCrash();
                break;
            case 1:
                testANRCrash();
                break;
            case 2:
                testNativeCrash();
                break;
            case 3:
                testOOMCrash();
                break;
            case 4:

                // An interruption is rethrown unchecked.
                try {
                    testLongLag();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                break;
            case 5:
                testTraffic();
                break;
        }
    }

    public static void testJSError() {
        Log.d(TAG, "testJSError: ");
        // runOnGLThread queues the script to be evaluated on the GL thread instead of the caller's
        // thread.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("jsController.abcdefg(abc);");
            }
        });
    }

    public static void testJavaCrash() {

        a_2.a(100);
    }

    /**
     * Sleeps on the caller's thread for 15 + 14 + 13 = 42 seconds, logging between steps. Called
     * on the main thread, it stalls the UI that long.
     */
    public static void testLongLag() throws InterruptedException {
        Log.d(TAG, "testLongLag: aaa");
        Thread.sleep(15000);
        Log.d(TAG, "testLongLag: bbb");
        Thread.sleep(14000);
        Log.d(TAG, "testLongLag: ccc");
        Thread.sleep(13000);
        Log.d(TAG, "testLongLag: ddd");
    }

    public static void testNativeCrash() {
        a_2.a(101);
    }


    /**
     * On a new thread, allocates 1 GiB arrays (1024 * 1024 * 1024 = 1,073,741,824 bytes, within
     * int range) and keeps each one in the list so none can be collected. The loop has no exit, so
     * it runs until allocation throws OutOfMemoryError.
     */
    public static void testOOMCrash() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<byte[]> memoryLeakList = new ArrayList<>();
                while (true) {

                    byte[] memoryLeakBytes = new byte[1024 * 1024 * 1024]; // 分配 1GB
                    memoryLeakList.add(memoryLeakBytes);
                }
            }
        }).start();
    }

    /**
     * Fills a record with fixed values (4000 from 2000 * 2) and the current wall-clock time in
     * milliseconds, then hands it to com.tencent.bugly.traffic.a.a_2.c().a.
     */
    public static void testTraffic(){
        b_2 record = new b_2();

        long flowId = 1000;
        record.C = flowId;
        long speed = 2000 * 2;
        record.B = speed;
        int statusValue = 1;
        record.p = statusValue;

        int rediectStatus = 1;
        record.q = rediectStatus;
        String host = "baidu";
        record.g = host;
        // 流量产生时间戳，毫秒单位
        long startTime = new Date().getTime();
        record.s = startTime;


        com.tencent.bugly.traffic.a.a_2.c().a(record);
    }

    /**
     * Does nothing until initBugly has completed. The id is also written to the log.
     */
    public static void updateUniqueId(String uniqueId){
        if (!isInited) {
            return;
        }
        // 设置设备id
        a_2.d(Cocos2dxActivity.getContext(),uniqueId);
        Log.d(TAG, "updateUniqueId: " + uniqueId);
    }

    /**
     * Uses the same initBugly gate as updateUniqueId.
     */
    public static void updateUserId(String userId) {
        if (!isInited) {
            return;
        }
        // 设置用户id
        a_2.e(Cocos2dxActivity.getContext(),userId);
        Log.d(TAG, "updateUserId: " + userId);
    }


    /**
     * Returns without reporting when init has not completed, when errorReport is false, or when a
     * filter word matches. A JSONException during matching is only logged, and the exception is
     * then reported without filtering.
     */
    public static void postException(int type, final String exceptionType, final String errorMsg, final String crashStack, final Map<String, String> extraInfo) {
        if (!isInited) {
            return;
        }

        if(!errorReport) {
            return;
        }

        try {
            if(isInFilterWords(exceptionType,errorMsg,crashStack)){
                return;
            }
        } catch (JSONException e) {
            Log.e(TAG, "postException: ",e);
        }

        a_2.a(type,exceptionType, errorMsg, crashStack, extraInfo);

    }


}
