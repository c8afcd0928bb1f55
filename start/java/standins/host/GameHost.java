package standins.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.cy.track.info.config.SdkConfig;
import com.cy.track.info.diagnostics.TrackConfigPrefs;
import com.cy.track.info.logs.LogEvent;
import com.cy.track.info.manage.TrackerApi;
import com.cy.track.info.sdk.TrackerInstant;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.CySdk;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standins.ab.AbServer;
import standins.adserver.AdServer;
import standins.oss.OssServer;
import standins.quickapp.QuickAppEngine;
import standins.tracker.TrackerServer;
import standins.xmsf.XmsfDevice;

/**
 * The device of the start and of the game-layer tests, played by Robolectric: it starts the
 * stand-in servers on loopback (once per process) and points the program's settings at them, puts
 * the xmsf device service and the quick-app engine on the host, writes the host's log where the
 * logcat stand-in reads it, launches AppActivity as the launcher or a deep link does, and plays
 * the JS side: messages go to CySdk.eventMgr, replies come back through the engine's evalString.
 */
public final class GameHost {
    public static TrackerServer tracker;
    public static AdServer adServer;
    public static OssServer oss;
    public static AbServer ab;
    /** Where each stand-in's record of what it received goes (the start prints them). */
    public static volatile Consumer<String> recorder = line -> { };

    private static final Pattern REPLY = Pattern.compile("androidMsgHandle\\((.*)\\);}$");

    private GameHost() {
    }

    /** Starts the stand-in servers (once) and points the settings at them; launch does it too. */
    public static synchronized void startServers() throws IOException {
        if (tracker != null) {
            return;
        }
        tracker = new TrackerServer();
        tracker.start();
        tracker.setListener(line -> recorder.accept("[tracker] " + line));
        adServer = new AdServer();
        adServer.start();
        adServer.setListener(request -> recorder.accept("[ad server] " + request));
        oss = new OssServer();
        oss.setListener(key -> recorder.accept("[oss] stored " + key));
        ab = new AbServer();
        System.setProperty("com.cy.track.info.net.api.baseUrl", tracker.getBaseUrl());
        System.setProperty("com.cy.ads.basic.baseUrl", adServer.baseUrl());
        System.setProperty("com.cy.ads.basic.appId", "1001");
        System.setProperty("org.cocos2dx.javascript.tasks.abUrl", ab.url());
        System.setProperty("org.cocos2dx.javascript.pingHost", "127.0.0.1");
    }

    /** The tracker SDK keeps process-wide state: this gives it the state of a new process. */
    public static void restartTracker() throws ReflectiveOperationException {
        Field delegate = TrackerInstant.class.getDeclaredField("trackerApi$delegate");
        delegate.setAccessible(true);
        Object api = ((kotlin.Lazy<?>) delegate.get(null)).getValue();
        TrackerApi fresh = new TrackerApi();
        for (Field field : TrackerApi.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            field.set(api, field.get(fresh));
        }
        Field application = SdkConfig.class.getDeclaredField("application");
        application.setAccessible(true);
        application.set(null, null);
        Field orm = Class.forName("com.cy.track.info.manage.LogDBManager").getDeclaredField("liteOrm");
        orm.setAccessible(true);
        orm.set(null, null);
        TrackConfigPrefs.preferences = null;
        LogEvent.INSTANCE.setGlobalParams(null);
        Field logs = com.cy.track.info.logs.LogManager.class.getDeclaredField("logsQueue");
        logs.setAccessible(true);
        ((java.util.Collection<?>) logs.get(com.cy.track.info.logs.LogManager.INSTANCE)).clear();
    }

    /** Launches AppActivity from the launcher, or through a deep link when uri is given. */
    public static ActivityController<AppActivity> launch(Uri uri) throws IOException, ReflectiveOperationException {
        startServers();
        restartTracker();
        Application app = RuntimeEnvironment.getApplication();
        if (System.getenv("LOGCAT_BUFFER") != null && !(ShadowLog.stream instanceof LogcatStream)) {
            ShadowLog.stream = new LogcatStream(System.getenv("LOGCAT_BUFFER"));
        }
        XmsfDevice.install(app);
        installQuickAppEngine(app);
        Intent intent = uri == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, uri);
        intent.setClass(app, AppActivity.class);
        // a launch starts the bridge as in a fresh process: nothing sent, nothing queued
        CySdk.cocosSdkInited = false;
        try {
            Field queue = CySdk.class.getDeclaredField("msgQueue");
            queue.setAccessible(true);
            ((List<?>) queue.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Cocos2dxJavascriptJavaBridge.getEvaluatedScripts().clear();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        settle();
        return controller;
    }

    private static void installQuickAppEngine(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = QuickAppEngine.PACKAGE;
        info.versionCode = QuickAppEngine.VERSION_CODE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = QuickAppEngine.PACKAGE;
        pm.installPackage(info);
        ComponentName engine = new ComponentName(QuickAppEngine.PACKAGE, QuickAppEngine.PACKAGE + ".Main");
        pm.addActivityIfNotPresent(engine);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme(QuickAppEngine.SCHEME);
        pm.addIntentFilterForActivity(engine, view);
    }

    /** Sends one message as JS does, then lets the app handle it. */
    public static void send(String json) {
        CySdk.eventMgr(json);
        settle();
    }

    /** Runs the main looper and the GL thread until both have nothing left to do now. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch gl = new CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(gl::countDown);
        try {
            gl.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets ms of time pass, on the main looper's clock and in real time for the worker threads. */
    public static void pump(long ms) {
        for (long passed = 0; passed < ms; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        settle();
    }

    /** Every reply JS has received so far ({message, result, data}), oldest first. */
    public static List<JSONObject> replies() {
        List<JSONObject> replies = new ArrayList<>();
        for (String script : Cocos2dxJavascriptJavaBridge.getEvaluatedScripts()) {
            Matcher matcher = REPLY.matcher(script);
            if (matcher.find()) {
                try {
                    replies.add(new JSONObject(matcher.group(1)));
                } catch (JSONException e) {
                    throw new IllegalStateException(script, e);
                }
            }
        }
        return replies;
    }

    /** The newest reply named message, waiting (and letting time pass) up to timeoutMs; null if none. */
    public static JSONObject awaitReply(String message, long timeoutMs) {
        for (long waited = 0; ; waited += 20) {
            List<JSONObject> replies = replies();
            for (int i = replies.size() - 1; i >= 0; i--) {
                if (message.equals(replies.get(i).optString("message"))) {
                    return replies.get(i);
                }
            }
            if (waited >= timeoutMs) {
                return null;
            }
            pump(20);
        }
    }

    /**
     * The host's log buffer in `logcat -v time` form, for the logcat stand-in (stubs/bin/logcat):
     * Robolectric's "D/tag: message" lines get a time and a pid; other lines pass as they are.
     */
    static final class LogcatStream extends PrintStream {
        private static final Pattern LINE = Pattern.compile("^([VDIWEFA])/(.*?): (.*)$", Pattern.DOTALL);
        private final SimpleDateFormat time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

        LogcatStream(String path) throws IOException {
            // the buffer starts empty with the process
            super(new FileOutputStream(path), true);
        }

        @Override
        public synchronized void println(String line) {
            Matcher matcher = LINE.matcher(line);
            super.println(matcher.matches()
                    ? time.format(new Date()) + " " + matcher.group(1) + "/" + matcher.group(2) + "(" + android.os.Process.myPid() + "): " + matcher.group(3)
                    : line);
        }
    }
}
