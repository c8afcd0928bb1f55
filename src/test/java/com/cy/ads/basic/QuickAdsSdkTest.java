/*
 * Runs the ad SDK end to end under Robolectric against a local AdServer. The tests cover init and
 * its failures, crash and event log upload, bidding with a bid cache, reward ads shown through
 * QuickAppEngine, the SDK's local HTTP server, install tracking, the web activity, helper
 * utilities, consent handling and release. The server, initResults and the system properties for
 * base URL and app id are static and shared by every test, as is the SDK's own state. Tests after
 * b depend on its successful init, and y leaves an initialised SDK behind for z.
 */
package com.cy.ads.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cy.ads.basic.callback.AdsLoadCallback;
import com.cy.ads.basic.callback.AdsShowCallback;
import com.cy.ads.basic.callback.MediaCallback;
import com.cy.ads.basic.callback.QuickAdsSDK;
import com.cy.ads.basic.constants.MediaConstants;
import com.cy.ads.basic.logs.LogManager;
import com.cy.ads.basic.message.MessageManager;
import com.cy.ads.basic.network.model.InitialParams;
import com.cy.ads.basic.result.ads.reward.RewardVideoAd;
import com.cy.ads.basic.thread.ThreadUtilsKt;
import com.cy.ads.basic.ui.AdWebActivity;
import com.cy.ads.basic.ui.reward.QuickRewardVideoActivity;
import com.cy.ads.basic.util.SystemInfo;
import com.cy.ads.basic.widget.AdWebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standins.adserver.AdServer;
import standins.quickapp.QuickAppEngine;

/**
 * The SDK keeps its state in singletons for the whole process, so the steps run in name order:
 * nothing before init, then init, then the jobs, then release.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickAdsSdkTest {
    /**
     * PROMOTED is the package queryApp reports as installed, SYSTEM_APP is the one installed with
     * FLAG_SYSTEM, and BLOCKED is on the server's blacklist.
     */
    private static final String QUICK_GAME = "com.example.quickgame";
    private static final String BLOCKED = "com.example.blocked";
    private static final String PROMOTED = "com.example.promoted";
    private static final String SYSTEM_APP = "com.example.preinstalled";
    /**
     * The server is started once for the class, so settings such as bidPrices, linkUrl and adStyle
     * stay as the last test left them. Tests that change a setting set it again before relying on
     * it.
     */
    private static AdServer server;
    /**
     * Static, so callbacks from every init() call collect here. b asserts its exact contents,
     * which works because a makes no init call.
     */
    private static final List<String> initResults = new ArrayList<>();

    /** What the SDK tells its caller, in order. */
    static class Recorder implements AdsLoadCallback, AdsShowCallback {
        final List<String> events = new ArrayList<>();
        /**
         * The last source handed to onLoad. Tests set it to null and poll until it is set again,
         * to wait for the next load.
         */
        JSONObject loaded;

        @Override public void onLoad(JSONObject source) { loaded = source; events.add("load:" + source.optString("ad_id")); }
        /**
         * Load failures carry a code and show failures only a message; the different prefixes keep
         * the two kinds apart in events.
         */
        @Override public void onFailed(int code, String msg) { events.add("loadFailed:" + code + ":" + msg); }
        @Override public void onReward(boolean status) { events.add("reward:" + status); }
        @Override public void onFinish() { events.add("finish"); }
        @Override public void onShow() { events.add("show"); }
        @Override public void onFailed(String msg) { events.add("showFailed:" + msg); }
        @Override public void onClick() { events.add("click"); }

        MediaCallback callback() {
            // One Recorder serves as both callbacks, so load and show events end up in one ordered
            // list.
            MediaCallback callback = new MediaCallback();
            callback.setAdsLoadCallback(this);
            callback.setAdsShowCallback(this);
            return callback;
        }
    }

    @BeforeClass
    public static void startAdServer() throws IOException {
        server = new AdServer();
        server.start();
        server.blackPackages.add(BLOCKED);
        server.hapLink = "hap://app/" + QUICK_GAME;
        // Server config that the SDK applies at init: b checks the retry count of 2, and
        // apkScanTimeout 0 lets the install scan in h run out.
        server.invokeRetryCount = 2;
        server.invokeRetryInterval = 1000;
        server.apkScanTimeout = 0;
        // The SDK takes its base URL and app id from these properties. While the app id property
        // is cleared, b and y see the id given to InitialParams instead.
        System.setProperty("com.cy.ads.basic.baseUrl", server.baseUrl());
        System.setProperty("com.cy.ads.basic.appId", "1001");
    }

    /** The device as the SDK finds it: the quick-app engine, a blacklisted, a promoted and a system app. */
    @Before
    public void installApps() {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        // Runs before every test. The engine gets a VIEW filter for its scheme so hap links
        // resolve to it, and the other three packages get launcher activities.
        ComponentName engine = install(pm, QuickAppEngine.PACKAGE, QuickAppEngine.VERSION_CODE);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme(QuickAppEngine.SCHEME);
        pm.addIntentFilterForActivity(engine, view);
        for (String pkg : new String[]{BLOCKED, PROMOTED, SYSTEM_APP}) {
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(install(pm, pkg, 1), launcher);
        }
    }

    private static ComponentName install(ShadowPackageManager pm, String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Only SYSTEM_APP is flagged as a system app, which lets h tell it apart from a fresh
        // install.
        info.applicationInfo.flags = pkg.equals(SYSTEM_APP) ? ApplicationInfo.FLAG_SYSTEM : 0;
        pm.installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        // Each package gets an activity named pkg + ".Main", so intent filters have a component to
        // attach to.
        pm.addActivityIfNotPresent(component);
        return component;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** As QuickAd.init does it; a repeat call only answers "do not repeat". */
    private static void init(String appToken) {
        // While the app id property is set it overrides the id given here, so the init request
        // carries 1001.
        InitialParams params = new InitialParams("YOUR_APP_ID", appToken);
        params.setCallback((code, msg) -> initResults.add(code + ":" + msg));
        params.setUserId("u1");
        params.setOaid("o1");
        // Consent is granted before initPrivacy. y shows that without consent the bid request
        // omits device data.
        params.setAllowUserPrivacy(true);
        QuickAdsSDK.INSTANCE.init(app(), params);
        QuickAdsSDK.INSTANCE.initPrivacy(app());
    }

    private static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Runs pending main-looper tasks, so that posted SDK callbacks run, then polls up to 3000
        // times with 10 ms sleeps, about 30 s of real time, before failing.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("Timed out waiting for " + what);
    }

    private static void advance(int seconds) {
        // Moves the main looper's clock forward and runs tasks that fall due. This drives the
        // SDK's timers, such as log uploads and retry delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static AdServer.Received await(String path, String part) throws InterruptedException {
        // Waits up to 30 s for a request to path that matches part. On failure, the message lists
        // everything the server received.
        AdServer.Received r = server.await(path, part, 30000);
        assertNotNull("no " + path + " with " + part + " in " + server.received(), r);
        return r;
    }

    private static QuickAppEngine engineOnLocalPort() {
        // Opens the engine with the SDK's local server port in the link, so the local server can
        // be called without showing an ad.
        return QuickAppEngine.open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("hap://app/" + QUICK_GAME + "?port=" + MessageManager.INSTANCE.getPort())));
    }

    @Test
    public void a_loadBeforeInitFails() {
        Recorder rec = new Recorder();
        RewardVideoAd ad = new RewardVideoAd();
        ad.setCallback(rec.callback());
        ad.load(3, 1);
        assertEquals(List.of("loadFailed:-1:SDK is not initialized!"), rec.events);
        assertFalse(QuickAdsSDK.INSTANCE.getInitStatus());
    }

    @Test
    public void b_initAppliesServerConfigAndUploadsTheSavedCrash() throws Exception {
        // Rejected inits, without user id or oaid: they build nothing that the good init then keeps.
        System.clearProperty("com.cy.ads.basic.appId");
        // The app id property is cleared for these two calls, so the empty id is seen exactly as
        // given.
        for (String[] idAndToken : new String[][]{{"", "YOUR_APP_KEY"}, {"1001", ""}}) {
            InitialParams params = new InitialParams(idAndToken[0], idAndToken[1]);
            params.setCallback((code, msg) -> initResults.add(code + ":" + msg));
            QuickAdsSDK.INSTANCE.init(app(), params);
        }
        System.setProperty("com.cy.ads.basic.appId", "1001");
        assertEquals(List.of("-1:APP_ID is empty!", "-1:APP_TOKEN is empty!"), initResults);
        assertFalse(QuickAdsSDK.INSTANCE.getInitStatus());

        init("YOUR_APP_KEY");
        // The second init answers with code 0 and the do-not-repeat message instead of starting
        // again.
        init("YOUR_APP_KEY");
        assertEquals(List.of("-1:APP_ID is empty!", "-1:APP_TOKEN is empty!", "0:Initialization successful! SDK_VERSION:V1.0.6",
                "0:SDK Initialization has been successful, do not repeat calls!"), initResults);
        assertTrue(QuickAdsSDK.INSTANCE.getInitStatus());

        assertEquals(1001, await("/v1/adx/sdk/init", "").json().get("app_id").getAsInt());
        // The server's config reaches MediaConstants only after the init response has been
        // handled, so the test polls for it.
        idleUntil("the init config", () -> QuickAppEngine.PACKAGE.equals(MediaConstants.INSTANCE.getPackageName()));
        assertEquals("1070", MediaConstants.INSTANCE.getPackageVersion());
        assertTrue(MediaConstants.INSTANCE.getHapEnabled());
        assertEquals(2, MediaConstants.INSTANCE.getQuickRetryCount());

        // The good init installed the crash handler: an SDK crash is kept, and the next start's init uploads it.
        Thread crashing = new Thread(() -> LogManager.INSTANCE.formatTime(0, "'"));
        // The pattern "'" has an unterminated quote, so formatting throws on this thread, and the
        // uncaught exception goes to the crash handler that init installed.
        crashing.start();
        crashing.join();
        QuickAdsSDK.INSTANCE.release();
        // Release plus disabling quick init, the same reset restart() does, makes the next init a
        // fresh start that uploads the saved crash.
        MediaConstants.INSTANCE.setQuickInitEnabled(false);
        InitialParams restart = new InitialParams("1001", "YOUR_APP_KEY");
        restart.setAList(false); // the config is kept from the first start
        QuickAdsSDK.INSTANCE.init(app(), restart);
        AdServer.Received crash = await("/v1/adx/sdk/log", "Unterminated quote");
        assertTrue(crash.body.contains("LogManager.formatTime"));
        assertTrue(crash.json().get("device_info").getAsString().contains("SDK_VERSION_NAME"));
    }

    @Test
    public void c_eventLogsAreUploadedAfterAQuietMinute() throws Exception {
        // 200 s of looper time covers the quiet minute the test waits for before the init records
        // are uploaded.
        advance(200);
        AdServer.Received log = await("/v1/adx/sdk/log", "SDK_PRIVACY_INIT");
        JsonArray records = log.json().getAsJsonArray("device_logs");
        // Each entry of device_logs is itself a JSON string, so it is parsed again here; only the
        // last entry is checked.
        JSONObject last = new JSONObject(records.get(records.size() - 1).getAsString());
        assertEquals("1001", last.getString("appId"));
        assertFalse(last.getString("event").isEmpty());

        // A record logged while the log thread holds the queue's permit to send a batch waits for it.
        // A quiet minute first, so the record wakes the log thread.
        advance(70);
        Field permitField = LogManager.class.getDeclaredField("insertSemaphore");
        permitField.setAccessible(true);
        // insertSemaphore is private and static, so it is read by reflection. Holding a permit
        // here mimics the log thread while it is sending a batch.
        Semaphore permit = (Semaphore) permitField.get(null);
        permit.acquire();
        try {
            LogManager.INSTANCE.insertLog("{\"event\":\"during-flush\"}");
            // insertLog has already returned, so the waiting happens on another thread. It shows
            // up as a queued thread on the semaphore, which is polled for up to 5 s.
            for (int i = 0; i < 500 && !permit.hasQueuedThreads(); i++) Thread.sleep(10);
            assertTrue("the record did not wait for the permit", permit.hasQueuedThreads());
        } finally {
            // Released in finally, so the waiting record is still stored if the assertion fails.
            permit.release();
        }
        AdServer.Received during = null;
        // Up to 10 rounds of a 70 s quiet period followed by a 2 s wait for the record to be
        // uploaded.
        for (int i = 0; i < 10 && during == null; i++) {
            advance(70);
            during = server.await("/v1/adx/sdk/log", "during-flush", 2000);
        }
        assertNotNull(during);
    }

    @Test
    public void d_loadHandsOutTheHighestBidAndCachesTheRest() throws Exception {
        init("YOUR_APP_KEY");
        // Three bids: the highest, 1.5, is handed out, and 1.1 and 0.8 stay cached to be handed
        // out in falling price order.
        server.bidPrices = new double[]{0.8, 1.5, 1.1};
        Recorder rec = new Recorder();
        RewardVideoAd ad = new RewardVideoAd();
        ad.setCallback(rec.callback());

        // load(7, 1) sends imp_id 7 and limit 1 in the bid request.
        ad.load(7, 1);
        idleUntil("onLoad", () -> rec.loaded != null);
        assertEquals(1.5, rec.loaded.getDouble("bid_price"), 1e-6);
        assertTrue(rec.loaded.getString("bid_id").startsWith("bid-7-"));
        // Ids come in pairs: a bid id such as bid-7-x goes with the ad id ad-7-x.
        assertEquals(rec.loaded.getString("bid_id").replace("bid", "ad"), rec.loaded.getString("ad_id"));
        AdServer.Received bid = await("/v1/adx/bid", "\"imp_id\":7");
        assertEquals(1001, bid.json().get("media_id").getAsInt());
        assertEquals("u1", bid.json().get("user_id").getAsString());
        assertEquals("o1", bid.json().get("oaid").getAsString());
        assertEquals(1, bid.json().get("limit").getAsInt());
        // BLOCKED is installed and blacklisted by the server, so the request reports
        // black_package_status 1.
        assertEquals(1, bid.json().get("black_package_status").getAsInt());
        assertEquals(QuickAppEngine.PACKAGE, bid.json().get("quick_launcher_package").getAsString());
        assertEquals("1070", bid.json().get("quick_launcher_version").getAsString());
        // The request is signed with a header of 32 lowercase hex digits.
        assertTrue(bid.headers.get("x-req-sign").matches("[0-9a-f]{32}"));

        // The cached bids come next, without asking the server; taking the last one refills the cache.
        rec.loaded = null;
        ad.load(7, 1);
        idleUntil("cached bid", () -> rec.loaded != null);
        assertEquals(1.1, rec.loaded.getDouble("bid_price"), 1e-6);
        // Although the server now fails, the last cached bid, 0.8, is still handed out. Emptying
        // the cache triggers one refill request, which fails without a callback.
        server.bidErrorCode = 5001;
        server.bidErrorMsg = "No fill";
        rec.loaded = null;
        ad.load(7, 1);
        idleUntil("last cached bid", () -> rec.loaded != null);
        assertEquals(0.8, rec.loaded.getDouble("bid_price"), 1e-6);
        idleUntil("the refill request", () -> server.received().stream().filter(r -> r.path.equals("/v1/adx/bid")).count() == 2);

        // Errors: a failed refill after a cache hit stays silent; an empty cache reports the server's error.
        ad.load(7, 1);
        // The cache is now empty, so this load asks the server and reports its 5001 error.
        idleUntil("server error", () -> rec.events.contains("loadFailed:5001:No fill"));
        server.bidErrorCode = 0;
        // A successful answer with no bids is a separate failure, with code -1.
        server.bidPrices = new double[0];
        ad.load(8, 1);
        idleUntil("empty list", () -> rec.events.contains("loadFailed:-1:AD source is empty!"));
        assertEquals(1, rec.events.stream().filter(e -> e.startsWith("loadFailed:5001")).count());
        // Three loads and two failures make five events; the silent refill added none.
        assertEquals(5, rec.events.size());
    }

    private static class Shown {
        /**
         * Robolectric records started activities without creating them, so the reward activity is
         * built from the recorded intent.
         */
        ActivityController<QuickRewardVideoActivity> controller;
        /**
         * Opened from the VIEW intent the reward activity started, and null when there was no such
         * intent.
         */
        QuickAppEngine engine;
        Intent view;
    }

    /** Loads one bid and shows it from a game activity, as QuickAd does; returns the launched quick app. */
    private static Shown loadAndShow(RewardVideoAd ad, Recorder rec, int impId) throws InterruptedException {
        server.bidPrices = new double[]{2.0};
        rec.loaded = null;
        ad.load(impId, 1);
        idleUntil("onLoad", () -> rec.loaded != null);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        advance(2);
        ad.show(game);
        Intent start = shadowOf(game).getNextStartedActivity();
        assertEquals(QuickRewardVideoActivity.class.getName(), start.getComponent().getClassName());
        Shown shown = new Shown();
        shown.controller = Robolectric.buildActivity(QuickRewardVideoActivity.class, start).setup();
        // The reward activity in turn starts a VIEW intent for the ad link. It is null when no
        // activity resolves the link, as in f.
        shown.view = shadowOf(shown.controller.get()).getNextStartedActivity();
        if (shown.view != null) shown.engine = QuickAppEngine.open(shown.view);
        return shown;
    }

    @Test
    public void e_showRunsTheQuickAppAndRewardsOnItsEvent() throws Exception {
        init("YOUR_APP_KEY");
        Recorder rec = new Recorder();
        RewardVideoAd ad = new RewardVideoAd();
        ad.setCallback(rec.callback());
        Shown shown = loadAndShow(ad, rec, 9);
        String bidId = rec.loaded.getString("bid_id");

        assertEquals("1.0.6", shown.engine.sdkVersion());
        // The opened link carries the local server's port and the bid id.
        assertEquals(String.valueOf(MessageManager.INSTANCE.getPort()), shown.engine.link.getQueryParameter("port"));
        assertEquals(bidId, shown.engine.link.getQueryParameter("bid"));
        // Showing the ad sends an sdk_show track event for the bid.
        await("/track", "e=sdk_show&bid=" + bidId);

        // Pausing the reward activity sends sdk_background. The engine then reports page, show,
        // click and reward to the local server, each answered with 200, and the reward reaches the
        // caller as reward:true.
        shown.controller.pause();
        assertEquals(200, shown.engine.pageHap());
        assertEquals(200, shown.engine.pageShow());
        assertEquals(200, shown.engine.click());
        assertEquals(200, shown.engine.reward());
        idleUntil("reward", () -> rec.events.contains("reward:true"));
        assertEquals(List.of("load:" + rec.loaded.optString("ad_id"), "show", "click", "reward:true"), rec.events);
        await("/track", "e=qapp_ready&bid=" + bidId);
        await("/track", "e=qapp_page_show&bid=" + bidId);
        await("/track", "e=sdk_background&bid=" + bidId);

        // Back in front, the activity checks the reward with the server and closes.
        shown.controller.resume();
        // After the resume, one second of looper time brings the reward-status check with the rc-
        // prefixed bid id, and the activity then finishes.
        advance(1);
        await("/v1/adx/bid/reward/status", "rc-" + bidId);
        idleUntil("finishing", () -> shown.controller.get().isFinishing());
        shown.controller.pause().stop().destroy();
        assertEquals("finish", rec.events.get(rec.events.size() - 1));
        // The status check reports no second reward, and onFinish comes last.
        assertEquals(1, rec.events.stream().filter(e -> e.startsWith("reward:")).count());
    }

    @Test
    public void f_showRewardRulesAndFailures() throws Exception {
        init("YOUR_APP_KEY");
        Recorder rec = new Recorder();
        RewardVideoAd ad = new RewardVideoAd();
        ad.setCallback(rec.callback());

        // No local reward event: the server's reward status decides; the link is relaunched meanwhile.
        Shown shown = loadAndShow(ad, rec, 10);
        // This time there is no reward event; the server grants the reward for this bid instead.
        server.grantReward("rc-" + rec.loaded.getString("bid_id"));
        advance(1);
        Intent retried = shadowOf(shown.controller.get()).getNextStartedActivity();
        assertEquals(shown.view.getData(), retried.getData());
        shown.engine.pageShow();
        // Once the engine has shown its page, the granted server status yields reward:true and the
        // activity finishes.
        advance(1);
        idleUntil("server reward", () -> rec.events.contains("reward:true"));
        idleUntil("finishing", () -> shown.controller.get().isFinishing());
        shown.controller.pause().stop().destroy();

        // The quick app's reward_close wins over a granted server status.
        rec.events.clear();
        Shown closed = loadAndShow(ad, rec, 11);
        server.grantReward("rc-" + rec.loaded.getString("bid_id"));
        closed.engine.pageShow();
        closed.engine.rewardClose();
        advance(1);
        idleUntil("finishing", () -> closed.controller.get().isFinishing());
        closed.controller.pause().stop().destroy();
        assertEquals(List.of("load:" + rec.loaded.optString("ad_id"), "show", "reward:false", "finish"), rec.events);

        // A link nothing opens, a style that is not a quick app, and a show with no bid.
        rec.events.clear();
        // For a link no activity handles, the reward activity finishes without opening anything,
        // and the show is reported as failed.
        server.linkUrl = "nohandler://x";
        Shown unopened = loadAndShow(ad, rec, 12);
        server.linkUrl = "hap://app/" + QUICK_GAME;
        assertTrue(unopened.view == null && unopened.controller.get().isFinishing());
        // A VIDEO style still loads but fails at show, and that failed show uses up the ad, so the
        // second show finds the cache empty.
        server.adStyle = "VIDEO";
        rec.loaded = null;
        ad.load(13, 1);
        idleUntil("onLoad", () -> rec.loaded != null);
        server.adStyle = "QAPP";
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        advance(2);
        ad.show(game);
        advance(2);
        ad.show(game);
        assertEquals(List.of("showFailed:Open quick app failed: Not find matching activity", "showFailed:AdStyle is invalid",
                "showFailed:Ads resource cache is empty"), rec.events.stream().filter(e -> e.startsWith("show")).toList());
        unopened.controller.pause().stop().destroy();
    }

    @Test
    public void g_localServerAnswersEachPath() throws Exception {
        init("YOUR_APP_KEY");
        List<String> messages = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                messages.add(intent.getAction() + ":" + intent.getStringExtra("msg"));
            }
        };
        // Both message actions go through LocalBroadcastManager, so one receiver listens for both.
        IntentFilter filter = new IntentFilter(MessageManager.PAGE_MSG_ACTION);
        filter.addAction(MessageManager.MSG_ACTION);
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
        QuickAppEngine engine = engineOnLocalPort();

        assertEquals(200, engine.pageShow());
        assertEquals("{\"code\":0,\"msg\":\"ok\",\"data\":\"\"}", engine.lastBody());
        assertEquals(200, engine.reward());
        idleUntil("broadcasts", () -> messages.size() == 2);
        // pageShow arrives on PAGE_MSG_ACTION and reward on MSG_ACTION, in the order they were
        // called.
        assertEquals(List.of(MessageManager.PAGE_MSG_ACTION + ":pageShow", MessageManager.MSG_ACTION + ":reward"), messages);
        // Each of these calls lacks the parameters its path expects and is answered with 400; the
        // last body says Params error. Unknown paths get 501.
        assertEquals(400, engine.get("/pageInfo"));
        assertEquals(400, engine.get("/rewardInfo?type=reward"));
        assertEquals(400, engine.get("/queryApp?app=a&pkg=b"));
        assertTrue(engine.lastBody().contains("Params error"));
        assertEquals(501, engine.get("/unknown"));
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
    }

    @Test
    public void h_queryAppReportsTheInstallOrTheEndOfTheScan() throws Exception {
        init("YOUR_APP_KEY");
        // An installed non-system app is tracked as OPT_ACTIVATION_INSTALL with the task id, the
        // quick-app package and the app package.
        assertEquals(200, engineOnLocalPort().queryApp(PROMOTED, QUICK_GAME, "t42"));
        AdServer.Received track = await("/v1/adx/track/optimize", "tid=t42");
        assertTrue(track.query, track.query.contains("typ=OPT_ACTIVATION_INSTALL"));
        assertTrue(track.query, track.query.contains("pkg=" + QUICK_GAME));
        assertTrue(track.query, track.query.contains("apk=" + PROMOTED));

        // A preinstalled system app is no install: the scan runs out (apk_scan_timeout 0) instead.
        assertEquals(200, engineOnLocalPort().queryApp(SYSTEM_APP, QUICK_GAME, "t43"));
        AdServer.Received ended = null;
        // The finish event depends on the scan running out, so looper time is advanced one second
        // per round for up to 20 rounds.
        for (int i = 0; i < 20 && ended == null; i++) {
            advance(1);
            ended = server.await("/v1/adx/track/optimize", "tid=t43", 500);
        }
        assertNotNull(ended);
        assertTrue(ended.query, ended.query.contains("typ=OPT_ACTIVATION_FINISH"));
    }

    @Test
    public void i_adWebActivityOpensTheGivenUrl() {
        String url = server.baseUrl() + "/h5?bid=x";
        AdWebActivity web = Robolectric.buildActivity(AdWebActivity.class,
                new Intent().putExtra(AdWebActivity.SELF_BROWSE_URL_EXTRA, url)).setup().get();
        // Views are found by their position in the activity's layout: the web view is child 2 of
        // the root, and the title bar at child 0 holds the back button and the title.
        ViewGroup root = (ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        AdWebView webView = (AdWebView) root.getChildAt(2);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // A page title reported through the chrome client is shown in the title bar.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Offer");
        TextView title = (TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        assertEquals("Offer", title.getText().toString());
        View back = ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        back.performClick();
        assertTrue(web.isFinishing());
        // Without the URL extra, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(AdWebActivity.class).setup().get().isFinishing());
    }

    @Test
    public void j_helpersFinishTheirWork() throws Exception {
        // The future of a delayed task is the task that runs: get() returns once the work is done.
        AtomicInteger runs = new AtomicInteger();
        Future<Unit> future = ThreadUtilsKt.postDelayedFuture(1000, () -> {
            runs.incrementAndGet();
            return Unit.INSTANCE;
        });
        // One second of looper time runs the task that is due after 1000 ms, so get returns long
        // before its 10 s limit.
        advance(1);
        future.get(10, TimeUnit.SECONDS);
        assertEquals(1, runs.get());

        // A command that writes more to stderr than its pipe holds still ends, and reports an error.
        StringBuilder missing = new StringBuilder("ls");
        // Each of the 3000 missing paths gives ls an error line on stderr. The result must start
        // with "Error: " and include the last path.
        for (int i = 0; i < 3000; i++) missing.append(" /missing/").append(i);
        String[] result = new String[1];
        Thread exec = new Thread(() -> result[0] = SystemInfo.INSTANCE.execCommand$mi(missing.toString()));
        exec.start();
        // The join is capped at 20 s; a null result after it means the command is still blocked.
        exec.join(20000);
        assertNotNull("the command hung", result[0]);
        assertTrue(result[0].startsWith("Error: ") && result[0].contains("/missing/2999"));

        // The application context has no display of its own; the default display gives portrait.
        assertEquals(1, SystemInfo.INSTANCE.getOrientation$mi(app()));
    }

    /** A new start of the SDK in this process: nothing inited, no bid params kept. */
    private static void restart() {
        QuickAdsSDK.INSTANCE.release();
        MediaConstants.INSTANCE.setQuickInitEnabled(false);
        // Clearing the bid params lets the next init build them again, which y checks through
        // media id 0.
        MediaConstants.INSTANCE.setBidParams(null);
    }

    @Test
    public void y_initWithoutConsentOrWithANonNumericId() throws Exception {
        // Without the user's consent the bid carries no device data; consent given later adds it.
        restart();
        // No consent is given before this init, and no callback is set.
        InitialParams params = new InitialParams("YOUR_APP_ID", "YOUR_APP_KEY");
        params.setUserId("u2");
        params.setOaid("o2");
        QuickAdsSDK.INSTANCE.init(app(), params);
        assertTrue(QuickAdsSDK.INSTANCE.getInitStatus());
        Recorder rec = new Recorder();
        RewardVideoAd ad = new RewardVideoAd();
        ad.setCallback(rec.callback());
        server.bidPrices = new double[]{1.0};
        ad.load(20, 1);
        JsonObject bid = await("/v1/adx/bid", "\"imp_id\":20").json();
        assertEquals(1001, bid.get("media_id").getAsInt());
        assertEquals("u2", bid.get("user_id").getAsString());
        assertFalse(bid.toString(), bid.has("model") || bid.has("brand") || bid.has("oaid") || bid.has("bundles"));
        // Consent is given on the same params object after init. initPrivacy then adds oaid and
        // the bundle list to the next bid.
        params.setAllowUserPrivacy(true);
        QuickAdsSDK.INSTANCE.initPrivacy(app());
        ad.load(21, 1);
        bid = await("/v1/adx/bid", "\"imp_id\":21").json();
        assertEquals("o2", bid.get("oaid").getAsString());
        assertEquals("com.xxmddz.mi", bid.get("bundles").getAsString());

        // A non-numeric app id does not throw out of init; the server then answers for media id 0.
        restart();
        // With the property cleared, the non-numeric id is used; init still succeeds, and the
        // media id becomes 0.
        List<String> results = new ArrayList<>();
        System.clearProperty("com.cy.ads.basic.appId");
        try {
            InitialParams odd = new InitialParams("YOUR_APP_ID", "YOUR_APP_KEY");
            odd.setCallback((code, msg) -> results.add(code + ":" + msg));
            odd.setAllowUserPrivacy(true);
            QuickAdsSDK.INSTANCE.init(app(), odd);
        } finally {
            // Restored in finally, so later inits carry 1001 again.
            System.setProperty("com.cy.ads.basic.appId", "1001");
        }
        assertEquals(List.of("0:Initialization successful! SDK_VERSION:V1.0.6"), results);
        assertEquals(0, MediaConstants.INSTANCE.getBidParams().getMediaId());

        restart();
        // Restarting and initialising again leaves z with an initialised SDK that has consent, as
        // the earlier tests had.
        init("YOUR_APP_KEY");
    }

    @Test
    public void z_releaseStopsTheLocalServer() throws Exception {
        init("YOUR_APP_KEY");
        QuickAppEngine engine = engineOnLocalPort();
        assertEquals(200, engine.pageHap());
        // After release the local server no longer answers, so the next engine call throws
        // IOException.
        QuickAdsSDK.INSTANCE.release();
        try {
            engine.pageHap();
            fail("server still answers");
        } catch (IOException expected) {
        }
    }
}
