/*
 * Exercises the tracker's static API end to end under Robolectric, against a local TrackerServer
 * that setUp starts fresh for every test and hands to the SDK through the base-URL system
 * property. Each test resets the tracker with GameHost.restartTracker, then runs init, whose
 * callback appends "code:msg" to results and releases a CountDownLatch the test waits on. Events
 * and diagnostics are then found on the server by predicate, with each wait bounded by WAIT_MS.
 * Timing tests either advance Robolectric's clocks or take wall-clock readings around each SDK
 * call, so their bounds hold on slow machines.
 */
package com.cy.track.info.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.cy.track.info.config.SdkConfig;
import com.cy.track.info.diagnostics.DeviceInfo;
import com.cy.track.info.entity.SdkMode;
import com.cy.track.info.threading.AsyncRunner;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import standins.host.GameHost;
import standins.tracker.TrackerServer;

/** The tracker's public API (TrackerInstant) against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TrackerInstantTest {
    /**
     * Upper bound for each latch and server wait, so a missing answer fails the test after 20 s
     * instead of hanging it.
     */
    private static final long WAIT_MS = 20_000;

    /**
     * Init callbacks may arrive on another thread; a copy-on-write list lets the test read while
     * entries are appended. Every init in one test writes here in callback order, which is why
     * tests check entries by index.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private Application app;
    private TrackerServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Resets the tracker before the new server starts; the dynamic-props test calls this again
        // mid-test to begin as a new process.
        GameHost.restartTracker();
        server = new TrackerServer();
        server.start();
        // Set after start, once the server's URL is known, and before any test calls init.
        System.setProperty("com.cy.track.info.net.api.baseUrl", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        // The tracker is closed before the server stops.
        TrackerInstant.close();
        server.stop();
        // The property stays on the stopped loopback server, so late diagnostics never leave the machine.
    }

    /**
     * Builds a TEST-mode config whose callback records "code:msg" and counts down the given latch.
     * Each init gets its own latch, so one call's answer can be awaited, while all answers share
     * the results list.
     */
    private InitConfig config(String appId, boolean agreePrivacy, CountDownLatch done) {
        InitConfig config = new InitConfig(appId, SdkMode.TEST);
        config.setAgreePrivacy(agreePrivacy);
        config.setCallback((code, msg) -> {
            results.add(code + ":" + msg);
            done.countDown();
        });
        return config;
    }

    /**
     * Waits until init has answered, without checking whether it succeeded, so callers can start
     * tracking straight after.
     */
    private void init(boolean agreePrivacy) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        TrackerInstant.init(app, config("app-1", agreePrivacy, done));
        assertTrue("init answered", done.await(WAIT_MS, TimeUnit.MILLISECONDS));
    }

    /**
     * Fails the test unless a log whose evt_id matches arrives within WAIT_MS, and returns that
     * log.
     */
    private JSONObject event(String evtId) throws Exception {
        JSONObject log = server.awaitLog(l -> evtId.equals(l.optString("evt_id")), WAIT_MS);
        assertNotNull("event " + evtId + " reached the server", log);
        return log;
    }

    /**
     * Matches on the event name plus a search of the whole serialized JSON, so the text may sit in
     * any field, nested values included.
     */
    private static Predicate<JSONObject> diagnostics(String event, String text) {
        return l -> event.equals(l.optString("event")) && l.toString().contains(text);
    }

    @Test
    public void initAnswersOnceTheServerHasAnsweredAndRefusesAnEmptyAppIdOrAnEarlyRepeat() throws Exception {
        // The latch is never awaited: results is checked right after init returns, so the
        // empty-App-ID refusal is delivered before init returns.
        CountDownLatch refused = new CountDownLatch(1);
        TrackerInstant.init(app, config("", true, refused));
        assertEquals(List.of("-1:NovaTracker初始化失败: App ID 为空"), results);

        // Offline the first config request fails before it leaves the device, and the retry 20 s later,
        // back online, is answered.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so connectivity can be restored later in the test.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Holds back any answer to a config request until releaseConfig.
        server.holdConfig();
        CountDownLatch done = new CountDownLatch(1);
        TrackerInstant.init(app, config("app-1", true, done));
        // A second init while the first is still pending is refused at once with code -1, landing
        // at results[1].
        TrackerInstant.init(app, config("app-1", true, new CountDownLatch(1)));
        assertEquals("-1:NovaTracker已经初始化，请勿重复执行", results.get(1));
        // With the config held, the first init has not answered after 200 ms.
        assertFalse(done.await(200, TimeUnit.MILLISECONDS));
        server.releaseConfig();
        // Even after release there is no answer, because the offline request never reached the
        // server.
        assertFalse(done.await(1000, TimeUnit.MILLISECONDS));
        assertTrue("no request without the SDK's headers", server.getConfigRequests().isEmpty());
        shadowOf(cm).setActiveNetworkInfo(online);
        // Each round waits 250 ms of real time and then runs the main looper 20 s ahead, so the
        // retry delay elapses in virtual time. There are at most 40 rounds, about 10 s of real
        // time.
        for (int i = 0; i < 40 && !done.await(250, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        }
        assertTrue(done.await(WAIT_MS, TimeUnit.MILLISECONDS));
        // The retry, sent once back online, succeeds and is the third callback.
        assertEquals("0:NovaTracker初始化成功！", results.get(2));

        // An init after success answers with code 0 rather than the -1 repeat refusal, and the
        // count of 4 shows no other callback fired.
        TrackerInstant.init(app, config("app-1", true, new CountDownLatch(1)));
        assertEquals("0:NovaTracker已经初始化成功！", results.get(3));
        assertEquals(4, results.size());

        // The one recorded config request carries the app id both as a body field and as the
        // x-app-id header; the signature is 32 characters long.
        JSONObject request = server.getConfigRequests().get(0);
        assertEquals("app-1", request.getString("app_id"));
        assertEquals("app-1", request.getString("x-app-id"));
        assertEquals(32, request.getString("x-signature").length());
    }

    @Test
    public void eventsReachTheServerWithTheirStampsAndWaitInTheDatabaseUntilTheProducerIsReady() throws Exception {
        // Holding the config keeps the producer from being ready, so "queued" is tracked before
        // init completes.
        server.holdConfig();
        CountDownLatch done = new CountDownLatch(1);
        TrackerInstant.init(app, config("app-1", false, done));
        TrackerInstant.track("queued", new JSONObject().put("n", 1));
        server.releaseConfig();
        assertTrue(done.await(WAIT_MS, TimeUnit.MILLISECONDS));

        // Tracked after init answered, so it is sent directly.
        TrackerInstant.track("level_up", new JSONObject().put("level", 3));
        JSONObject custom = event("level_up");
        assertEquals(3, new JSONObject(custom.getString("evt_prop")).getInt("level"));
        // Plain track sends evt_dur as the string "0".
        assertEquals("0", custom.getString("evt_dur"));
        // uni_id is 32 lowercase hex characters.
        assertTrue(custom.getString("uni_id").matches("[0-9a-f]{32}"));
        assertTrue(Long.parseLong(custom.getString("evt_ts")) > 0);
        assertEquals("CLIENT", custom.getString("evt_src"));
        assertEquals("ANDROID", custom.getString("sdk_type"));
        assertEquals("TEST", custom.getString("sdk_mode"));
        // TEST mode also switches on the SDK's debug flag.
        assertTrue("TEST mode picks the test server", SdkConfig.INSTANCE.getDebugEnabled());
        assertEquals("1.0.5.5", custom.getString("sdk_ver"));
        assertEquals("app-1", custom.getString("sdk_app"));
        assertEquals("tracker_sdk_topic", custom.getString("__topic__"));
        assertEquals("examplecorp", custom.getJSONObject("__tags__").getString("company"));

        // Each convenience tracker sends a fixed evt_id (INSTALL, CLICK, VIEW), carrying its name
        // in view_url or page_url.
        TrackerInstant.trackAppInstall(new JSONObject().put("source", "store"));
        assertEquals("store", new JSONObject(event("INSTALL").getString("evt_prop")).getString("source"));
        TrackerInstant.trackViewClick("banner", new JSONObject());
        assertEquals("banner", event("CLICK").getString("view_url"));
        TrackerInstant.trackViewScreen("Home", new JSONObject());
        assertEquals("Home", event("VIEW").getString("page_url"));

        // The event tracked before the producer existed waits in the database for the 5 s report cycle.
        assertNull(server.awaitLog(l -> "queued".equals(l.optString("evt_id")), 0));
        // Each round moves the system clock one 5 s report cycle forward and then polls the server
        // for 250 ms, with at most 40 rounds.
        JSONObject queued = null;
        for (int i = 0; i < 40 && queued == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            queued = server.awaitLog(l -> "queued".equals(l.optString("evt_id")), 250);
        }
        assertNotNull("the queued event was sent from the database", queued);
        // The event read back from the database still holds its original properties.
        assertEquals(1, new JSONObject(queued.getString("evt_prop")).getInt("n"));
    }

    @Test
    public void privacyConsentAddsTheDeviceAndAppPropertiesToLaterEvents() throws Exception {
        // Without consent, events carry no app or device properties, shown here by the missing
        // app_pkg.
        init(false);
        TrackerInstant.track("before", new JSONObject());
        JSONObject before = new JSONObject(event("before").getString("pub_prop"));
        assertFalse(before.has("app_pkg"));

        PrivacyConfig privacy = new PrivacyConfig();
        privacy.setOaid("oaid-1");
        privacy.setDeviceId("uuid-1");
        privacy.setProvince("gd");
        privacy.setCity("sz");
        // initPrivacy after init adds these device and location values to every later event.
        TrackerInstant.initPrivacy(privacy);
        TrackerInstant.track("after", new JSONObject());
        JSONObject after = new JSONObject(event("after").getString("pub_prop"));
        assertEquals("oaid-1", after.getString("device_oaid"));
        assertEquals("gd", after.getString("province"));
        assertEquals("sz", after.getString("city"));
        assertEquals("uuid-1", after.getString("device_id"));
        // app_pkg is the package name of the test application.
        assertEquals("com.xxmddz.mi", after.getString("app_pkg"));
        assertEquals("ANDROID", after.getString("os_type"));
        // With no user set, user_id is a visitor id.
        assertTrue(after.getString("user_id").startsWith("visitor_"));
        assertTrue(after.has("screen_width") && after.has("net_type"));
    }

    @Test
    public void identityFollowsLoginSetUserIdSetDeviceIdAndLogout() throws Exception {
        init(false);
        // Both setters take effect at once, as the getters show.
        TrackerInstant.setUserId("u-1");
        assertEquals("u-1", TrackerInstant.getUserId());
        TrackerInstant.setDeviceId("d-1");
        assertEquals("d-1", TrackerInstant.getDeviceId());

        // login replaces the user id and sends a LOGIN event stamped with the new user and the
        // device id set earlier.
        TrackerInstant.login("u-2");
        assertEquals("u-2", TrackerInstant.getUserId());
        JSONObject login = new JSONObject(event("LOGIN").getString("pub_prop"));
        assertEquals("u-2", login.getString("user_id"));
        assertEquals("d-1", login.getString("device_id"));

        // logout still stamps LOGOUT with the logged-in user and then switches to a fresh
        // "visitor_" id followed by 32 hex characters, which later events carry.
        TrackerInstant.logout();
        assertEquals("u-2", new JSONObject(event("LOGOUT").getString("pub_prop")).getString("user_id"));
        String visitor = TrackerInstant.getUserId();
        assertTrue(visitor.matches("visitor_[0-9a-f]{32}"));
        TrackerInstant.track("as_visitor", new JSONObject());
        assertEquals(visitor, new JSONObject(event("as_visitor").getString("pub_prop")).getString("user_id"));
    }

    @Test
    public void publicPropertiesAreAddOnlyAndDynamicPropertiesCanBeChanged() throws Exception {
        init(false);
        // Public props are add-only: the second call keeps channel "a" but still adds level.
        TrackerInstant.setPublicProp(new JSONObject().put("channel", "a"));
        TrackerInstant.setPublicProp(new JSONObject().put("channel", "b").put("level", 1));
        // Worked example: vip is overwritten to true; tags "new," gains "VIP," to give "new,VIP,";
        // appending to a missing key adds nothing; coins becomes 10+5=15; gone is deleted. Key
        // order survives into toString.
        TrackerInstant.setDynamicProp(new JSONObject().put("vip", false).put("tags", "new,").put("coins", 10).put("gone", 1));
        TrackerInstant.setDynamicProp(new JSONObject().put("vip", true));
        TrackerInstant.appendDynamicProp("tags", "VIP");
        TrackerInstant.appendDynamicProp("missing", "x");
        TrackerInstant.incrementDynamicProp("coins", 5);
        TrackerInstant.deleteDynamicProp("gone");
        assertEquals("{\"vip\":true,\"tags\":\"new,VIP,\",\"coins\":15}", TrackerInstant.getDynamicProps().toString());

        TrackerInstant.track("props", new JSONObject());
        JSONObject log = event("props");
        JSONObject pub = new JSONObject(log.getString("pub_prop"));
        assertEquals("a", pub.getString("channel"));
        assertEquals(1, pub.getInt("level"));
        // dyn_prop is sent as the same serialized string.
        assertEquals(TrackerInstant.getDynamicProps().toString(), log.getString("dyn_prop"));

        // The dynamic props are stored, so a new process starts with them.
        TrackerInstant.close();
        // The restart and second init stand in for a new process start; the dynamic props come
        // back from storage.
        GameHost.restartTracker();
        init(false);
        assertEquals("{\"vip\":true,\"tags\":\"new,VIP,\",\"coins\":15}", TrackerInstant.getDynamicProps().toString());
    }

    @Test
    public void activityResumeAndPauseSendPageViews() throws Exception {
        init(false);
        // Readings taken before and after setup bound when the resume happened.
        long beforeResume = System.currentTimeMillis();
        // setup drives the activity to resumed, which sends a VIEW whose evt_prop names the
        // activity under "resume" with evt_dur 0.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        long afterResume = System.currentTimeMillis();
        JSONObject resumed = new JSONObject(server.awaitLog(l -> l.optString("evt_prop").contains("resume"), WAIT_MS).getString("evt_prop"));
        assertEquals(Activity.class.getName(), resumed.getString("resume"));
        assertEquals(0, resumed.getInt("evt_dur"));

        // Lets measurable time pass before the pause.
        Thread.sleep(300);
        long beforePause = System.currentTimeMillis();
        controller.pause();
        long afterPause = System.currentTimeMillis();
        // The pause log is the one whose evt_prop mentions pause but not resume.
        JSONObject paused = server.awaitLog(l -> !l.optString("evt_prop").contains("resume") && l.optString("evt_prop").contains("pause"), WAIT_MS);
        assertEquals("VIEW", paused.getString("evt_id"));
        long shown = new JSONObject(paused.getString("evt_prop")).getLong("evt_dur");
        // The shown time must lie between the shortest possible gap (pause start minus resume end)
        // and the longest (pause end minus resume start).
        assertTrue(shown >= beforePause - afterResume && shown <= afterPause - beforeResume);
    }

    @Test
    public void aTimerSendsTheTimeItRanLeavingOutPauses() throws Exception {
        init(false);
        // The SDK reads the wall clock: the bounds come from readings taken around each call.
        long t0 = System.currentTimeMillis();
        // Each SDK call lies between two readings, so the counted time is at least the inner gaps,
        // (t2-t1)+(t6-t5), and at most the outer ones, (t3-t0)+(t7-t4). The 1000 ms pause is left
        // out, giving about 200 ms.
        String timer = TrackerInstant.trackTimerStart();
        long t1 = System.currentTimeMillis();
        Thread.sleep(100);
        long t2 = System.currentTimeMillis();
        TrackerInstant.trackTimerPause(timer);
        long t3 = System.currentTimeMillis();
        Thread.sleep(1000);
        long t4 = System.currentTimeMillis();
        TrackerInstant.trackTimerResume(timer);
        long t5 = System.currentTimeMillis();
        Thread.sleep(100);
        long t6 = System.currentTimeMillis();
        TrackerInstant.trackTimerEnd(timer, new JSONObject().put("stage", 1));
        long t7 = System.currentTimeMillis();
        // A second end of the same timer and an end of an unknown id must send nothing.
        TrackerInstant.trackTimerEnd(timer, new JSONObject().put("stage", 2));
        TrackerInstant.trackTimerEnd("unknown", new JSONObject().put("stage", 3));
        TrackerInstant.track("marker", new JSONObject());
        // Awaiting a later marker gives any extra DURATION time to arrive before they are counted.
        event("marker");
        long ran = Long.parseLong(event("DURATION").getString("evt_dur"));
        assertTrue(ran + " ms", ran >= (t2 - t1) + (t6 - t5) && ran <= (t3 - t0) + (t7 - t4));
        assertEquals(1, server.getLogs().stream().filter(l -> "DURATION".equals(l.optString("evt_id"))).count());
    }

    /**
     * Finds the DURATION log whose evt_prop contains the stage value in quotes.
     */
    private JSONObject duration(String stage) throws Exception {
        JSONObject log = server.awaitLog(l -> "DURATION".equals(l.optString("evt_id"))
                && l.optString("evt_prop").contains("\"" + stage + "\""), WAIT_MS);
        assertNotNull("duration " + stage + " reached the server", log);
        return log;
    }

    @Test
    public void aPausedTimerCountsNoTimeWhenItEndsPausedOrIsPausedTwice() throws Exception {
        init(false);
        long t0 = System.currentTimeMillis();
        String endsPaused = TrackerInstant.trackTimerStart();
        String pausedTwice = TrackerInstant.trackTimerStart();
        long t1 = System.currentTimeMillis();
        Thread.sleep(100);
        long t2 = System.currentTimeMillis();
        // Both timers are paused between the readings t2 and t3.
        TrackerInstant.trackTimerPause(endsPaused);
        TrackerInstant.trackTimerPause(pausedTwice);
        long t3 = System.currentTimeMillis();
        Thread.sleep(1000);
        long t4 = System.currentTimeMillis();
        // Pausing an already paused timer must not restart its pause, so the whole stretch from
        // the first pause to the resume is left out.
        TrackerInstant.trackTimerPause(pausedTwice);
        // A timer ended while paused counts only the time before the pause, so its bounds are
        // t2-t1 to t3-t0.
        TrackerInstant.trackTimerEnd(endsPaused, new JSONObject().put("stage", "endsPaused"));
        TrackerInstant.trackTimerResume(pausedTwice);
        long t5 = System.currentTimeMillis();
        Thread.sleep(100);
        long t6 = System.currentTimeMillis();
        TrackerInstant.trackTimerEnd(pausedTwice, new JSONObject().put("stage", "pausedTwice"));
        long t7 = System.currentTimeMillis();
        long ran = Long.parseLong(duration("endsPaused").getString("evt_dur"));
        assertTrue(ran + " ms", ran >= t2 - t1 && ran <= t3 - t0);
        ran = Long.parseLong(duration("pausedTwice").getString("evt_dur"));
        assertTrue(ran + " ms", ran >= (t2 - t1) + (t6 - t5) && ran <= (t3 - t0) + (t7 - t4));
    }

    @Test
    public void aConfigRequestFailingAfterCloseStartsNoMoreRequests() throws Exception {
        // The config is held so that a request is still in flight when close runs.
        server.holdConfig();
        TrackerInstant.init(app, config("app-1", false, new CountDownLatch(1)));
        // Gives the request time to reach the server.
        Thread.sleep(500);
        TrackerInstant.close();
        // The request in flight fails as the server goes away; a new server would see any later request.
        server.stop();
        server.releaseConfig();
        server = new TrackerServer();
        server.start();
        // The new server receives the property, so any request started later would be recorded
        // there.
        System.setProperty("com.cy.track.info.net.api.baseUrl", server.getBaseUrl());
        // Idle time stays under a minute: a longer idle slows the shared diagnostics thread for later tests.
        for (int i = 0; i < 2; i++) {
            // Two rounds run the main looper 40 s ahead in total, more than the 20 s retry delay.
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        }
        Thread.sleep(500);
        // No config request reached the new server.
        assertTrue(server.getConfigRequests().isEmpty());
    }

    @Test
    public void delayedWorkRunsAsTheReturnedFutureWhichCanBeAwaitedOrCancelled() throws Exception {
        // The cancelled task adds 10, so if it ran anyway the count would be 11 or more rather
        // than 1.
        AtomicInteger runs = new AtomicInteger();
        Future<Unit> cancelled = AsyncRunner.INSTANCE.scheduleDelayed(100, () -> {
            runs.addAndGet(10);
            return Unit.INSTANCE;
        });
        Future<Unit> awaited = AsyncRunner.INSTANCE.scheduleDelayed(100, () -> {
            runs.incrementAndGet();
            return Unit.INSTANCE;
        });
        // cancel returns true because the task has not started yet.
        assertTrue(cancelled.cancel(false));
        // Runs the main looper past the 100 ms delay.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        awaited.get(5, TimeUnit.SECONDS);
        // Extra time in which the cancelled task would show up if it ran anyway.
        Thread.sleep(300);
        assertEquals(1, runs.get());
    }

    @Test
    public void deviceInfoTellsAfternoonHoursAndLeavesOutSystemLaunchers() throws Exception {
        // A zone where it is afternoon now: the formatted hour runs 13 to 23.
        TimeZone zone = TimeZone.getDefault();
        // Picks an offset that puts local time in the afternoon: UTC hours 6 to 23 give offset
        // 15-utcHour and a local hour of 15 (for example, 10 gives GMT+5), while hours 0 to 5 give
        // GMT+14 and a local hour of 14 to 19.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = utcHour >= 6 ? 15 - utcHour : 14;
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            String time = DeviceInfo.INSTANCE.getFormattedCurrentTime();
            // Characters 11 and 12 of the formatted time hold the hour. It may be later than hour
            // if the clock ticks over between the two readings.
            assertTrue(time, hour >= 13 && Integer.parseInt(time.substring(11, 13)) >= hour);
        } finally {
            // Restores the default zone so later tests are not shifted.
            TimeZone.setDefault(zone);
        }

        // Registers two packages, each with a MAIN/LAUNCHER activity: one marked as a system app
        // and one marked only by its activity's multiprocess flag.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        for (String name : new String[]{"com.example.system", "com.example.multiprocess"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.flags = name.endsWith("system") ? ApplicationInfo.FLAG_SYSTEM : 0;
            pm.installPackage(info);
            ComponentName main = new ComponentName(name, name + ".Main");
            // ActivityInfo.FLAG_MULTIPROCESS has the same bit as ApplicationInfo.FLAG_SYSTEM.
            pm.addActivityIfNotPresent(main).flags = name.endsWith("multiprocess") ? ActivityInfo.FLAG_MULTIPROCESS : 0;
            pm.addIntentFilterForActivity(main, launcher);
        }
        List<String> found = new CopyOnWriteArrayList<>();
        // The callback receives the launcher packages found. Keeping the multiprocess package and
        // dropping the system one shows that the filter reads application flags, not activity
        // flags.
        assertTrue(DeviceInfo.INSTANCE.hasLauncherPackageIn(app,
                List.of("com.example.system", "com.example.multiprocess"), l -> {
                    found.addAll(l);
                    return Unit.INSTANCE;
                }));
        assertTrue(found.toString(), found.contains("com.example.multiprocess") && !found.contains("com.example.system"));
    }

    @Test
    public void closeStopsSending() throws Exception {
        init(false);
        TrackerInstant.track("before_close", new JSONObject());
        event("before_close");
        TrackerInstant.close();
        TrackerInstant.track("after_close", new JSONObject());
        // Once closed, track is answered by a LOG_PRODUCER_INVALID diagnostic; awaiting it first
        // means the track call has been handled before the zero-wait check below.
        assertNotNull(server.awaitDeviceLog(diagnostics("LOG_CLIENT", "LOG_PRODUCER_INVALID"), WAIT_MS));
        assertNull(server.awaitLog(l -> "after_close".equals(l.optString("evt_id")), 0));
    }

    @Test
    public void diagnosticsReachTheLogEndpointWithTheDeviceInfo() throws Exception {
        // Init runs with consent.
        init(true);
        // The init success is also reported to the device-log endpoint as SDK_INIT.
        JSONObject log = server.awaitDeviceLog(diagnostics("SDK_INIT", "NovaTracker初始化成功！"), WAIT_MS);
        assertNotNull(log);
        assertEquals("SUCCESS", log.getString("status"));
        // device_info arrives as a JSON string.
        JSONObject deviceInfo = new JSONObject(log.getString("device_info"));
        assertEquals("1.0.5.5", deviceInfo.getString("sdk_ver"));
        assertEquals("com.xxmddz.mi", deviceInfo.getString("app_pkg"));
    }

    @Test
    public void anSdkCrashIsKeptAndReportedAtTheNextStartEvenWhenThatStartIsRefused() throws Exception {
        init(false);
        // Receives the handler in place after init.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        RuntimeException appCrash = new RuntimeException("app crash");
        appCrash.setStackTrace(new StackTraceElement[]{new StackTraceElement("org.example.Game", "run", "Game.java", 1)});
        // A crash whose stack trace holds only game frames is passed through the handler; the
        // report below must not mention it.
        handler.uncaughtException(Thread.currentThread(), appCrash);
        // getUserId throws while no user id is set: an uncaught exception inside the SDK.
        Thread crashing = new Thread(TrackerInstant::getUserId, "crashing");
        crashing.start();
        // Joining makes sure the SDK crash is handled before close.
        crashing.join();

        TrackerInstant.close();
        GameHost.restartTracker();
        // Empty App ID makes this start refused, yet the kept crash is still reported.
        TrackerInstant.init(app, config("", false, new CountDownLatch(1)));
        JSONObject crash = server.awaitDeviceLog(diagnostics("SDK_CRASH", "TrackerApi.getUserId"), WAIT_MS);
        assertNotNull(crash);
        assertFalse(crash.getString("sdk_crash_info").contains("org.example.Game"));
        // The crash report's device_info holds only sdk_ver.
        assertEquals("{\"sdk_ver\":\"1.0.5.5\"}", crash.getString("device_info"));
    }
}
