/*
 * Drives Bugly setup through JSON messages sent to GameHost and checks the lines collected in
 * calls. Nothing is recorded before an init that carries a version. The init line and the monitor
 * switches follow the requested metric types, and crash tests become numbered testCrash lines.
 * Handled exceptions are dropped when a filter word appears in their name, message or stack.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.traffic.a.b_2;

import d.h.a.d.a_2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import standins.host.GameHost;
import standins.xmsf.XmsfDevice;

/** Job 14: Bugly through the bridge, and the handled-exception reports with their filter words. */
@RunWith(RobolectricTestRunner.class)
public class BuglySdkTest {
    @After
    public void tearDown() {
        XmsfDevice.shutDown();
    }

    @Test
    public void initUserIdTestCrashesAndFilteredExceptions() throws Exception {
        // Bugly starts once per process; this JVM may have started it for another test.
        for (String flag : new String[]{"isInited", "errorReport"}) {
            // Both flags are static, hence the null target; clearing them lets initBugly run its
            // setup again here.
            Field field = BuglySdk.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        GameHost.launch(null);
        GameHost.send("{\"message\":\"getAppInfo\"}");
        List<String> calls = a_2.getCalls();
        // Clearing drops whatever launch and getAppInfo recorded, so the init line lands at index
        // 0.
        calls.clear();
        // Baseline size: a successful init must add exactly one entry.
        int clients = d.h.a.e.c_2.getClients().size();

        // Before init nothing is reported; an init without its version is dropped.
        GameHost.send("{\"message\":\"updateUserId\",\"userId\":\"early\"}");
        BuglySdk.postException(1, "TypeError", "early", "at a.js:1");
        // This init has metricTypes and errShields but no version key.
        GameHost.send("{\"message\":\"initBugly\",\"metricTypes\":[\"error\",\"crash\"],\"errShields\":[]}");
        assertEquals(List.of(), calls);

        GameHost.send("{\"message\":\"initBugly\",\"metricTypes\":[\"error\",\"crash\",\"stutter\",\"network\"],"
                + "\"errShields\":[\"cross-origin\"],\"version\":\"2.3.4\"}");
        String init = calls.get(0);
        assertTrue(init, init.startsWith("init appId=YOUR_BUGLY_APP_ID appKey=YOUR_BUGLY_APP_KEY"));
        assertTrue(init, init.contains("version=2.3.4") && init.contains("channel=xiaomi") && init.contains("type=Release"));
        // With error, crash, stutter and network requested, looper_stack and net_quality appear in
        // the init line and traffic does not.
        assertTrue(init, init.contains("looper_stack") && init.contains("net_quality") && !init.contains("traffic"));
        // Three monitor lines follow the init in this fixed order, two on and one off.
        assertEquals(List.of("monitor 101 true", "monitor 100 true", "monitor 102 false"), calls.subList(1, 4));
        assertEquals(clients + 1, d.h.a.e.c_2.getClients().size());

        GameHost.send("{\"message\":\"updateUserId\",\"userId\":\"u-42\"}");
        GameHost.send("{\"message\":\"testBugly\",\"event\":\"javaCrash\"}");
        GameHost.send("{\"message\":\"testBugly\",\"event\":\"nativeCrash\"}");
        GameHost.send("{\"message\":\"testBugly\",\"event\":\"ANRCrash\"}");
        // An unknown event adds no line, so the expected list ends at testCrash 102.
        GameHost.send("{\"message\":\"testBugly\",\"event\":\"unknown\"}");
        assertEquals(List.of("userId u-42", "testCrash 100", "testCrash 101", "testCrash 102"), calls.subList(4, calls.size()));
        // The record count before testTraffic is the baseline, and the new record is read at that
        // index.
        int traffic = com.tencent.bugly.traffic.a.a_2.c().getRecords().size();
        GameHost.send("{\"message\":\"testBugly\",\"event\":\"testTraffic\"}");
        List<b_2> records = com.tencent.bugly.traffic.a.a_2.c().getRecords();
        assertEquals(traffic + 1, records.size());
        assertEquals("baidu", records.get(traffic).g);

        // A filter word in any field drops the report; a later init replaces the words only.
        calls.clear();
        BuglySdk.postException(4, "Script error", "blocked by cross-origin policy", "");
        BuglySdk.postException(4, "TypeError", "x is undefined", "at cross-origin.js:3");
        // Only this report passes: the first has the word in its message and the second in its
        // stack. The map prints as {scene=hall}.
        BuglySdk.postException(4, "TypeError", "x is undefined", "at game.js:3", Map.of("scene", "hall"));
        assertEquals(List.of("exception 4 TypeError x is undefined at game.js:3 {scene=hall}"), calls);
        // This second init adds no init line to calls; only its filter word, game.js, takes
        // effect.
        GameHost.send("{\"message\":\"initBugly\",\"metricTypes\":[],\"errShields\":[\"game.js\"],\"version\":\"9\"}");
        BuglySdk.postException(4, "TypeError", "x is undefined", "at cross-origin.js:3");
        BuglySdk.postException(4, "TypeError", "x is undefined", "at game.js:3");
        // With the new word the cross-origin.js report now passes and the game.js one is dropped;
        // a report sent without a map ends in null.
        assertEquals(List.of("exception 4 TypeError x is undefined at game.js:3 {scene=hall}",
                "exception 4 TypeError x is undefined at cross-origin.js:3 null"), calls);
    }
}
