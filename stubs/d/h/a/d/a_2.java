// Stand-in for Bugly Pro's entry point, under the obfuscated name the project imports (crash
// reporting; nothing leaves the device): it records the configuration and, one line each, every
// call (init, monitor switches, test crashes, unique id, user id, exceptions) for a run or a test
// to read.
package d.h.a.d;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class a_2 {
    private static final String TAG = "BuglyStandIn";
    private static final List<String> sCalls = new CopyOnWriteArrayList<>();
    private static volatile c_2 sConfig;

    /** init */
    public static void a(Context context, c_2 config) {
        sConfig = config;
        record("init " + config);
    }

    /** switches a crash monitor (by module id) on or off */
    public static void a(int monitorId, boolean enable) {
        record("monitor " + monitorId + " " + enable);
    }

    /** test crash of a module */
    public static void a(int monitorId) {
        record("testCrash " + monitorId);
    }

    /** unique (device) id */
    public static void d(Context context, String uniqueId) {
        record("uniqueId " + uniqueId);
    }

    /** user id */
    public static void e(Context context, String userId) {
        record("userId " + userId);
    }

    /** reports a handled exception */
    public static void a(int type, String exceptionType, String errorMsg, String stack, Map<String, String> extraInfo) {
        record("exception " + type + " " + exceptionType + " " + errorMsg + " " + stack + " " + extraInfo);
    }

    private static void record(String call) {
        sCalls.add(call);
        Log.d(TAG, call);
    }

    /** Every call so far, oldest first (the live list: a test may clear it). */
    public static List<String> getCalls() {
        return sCalls;
    }

    /** The configuration given to the last init, or null. */
    public static c_2 getConfig() {
        return sConfig;
    }
}
