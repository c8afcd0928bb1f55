/*
 * Tests the XMS preload of a first launch. The AB strategy places the device in group A, the
 * launch asks the AB server once, the package prefetched by the device service is unpacked into
 * the game cache, and the stage reports reach JS as one xmsEvent. Before each test a warm launch
 * runs with the launched flag set; the preferences are then cleared and the manager singleton
 * reset, so the test's own launch counts as a first one.
 */
package org.cocos2dx.javascript.xms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standins.host.GameHost;
import standins.xmsf.XmsfDevice;

/** Job 19: the XMS preload of a first launch, from the AB strategy to xmsEvent. */
@RunWith(RobolectricTestRunner.class)
public class XMSManagerTest {
    /**
     * The strategy JSON the AB server returns holds an unrelated key and ab_xms. The content of
     * ab_xms is itself a JSON string listing groups with percentages: default at 0 and A at 100.
     * The getAppInfo check confirms that A is the group drawn.
     */
    private static final String GROUP_A = "[{\"key\":\"other\",\"content\":\"[]\"},{\"key\":\"ab_xms\",\"content\":"
            + "\"[{\\\"groupName\\\":\\\"default\\\",\\\"percentage\\\":0},{\\\"groupName\\\":\\\"A\\\",\\\"percentage\\\":100}]\"}]";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void warmFreshInstall() throws Exception {
        // A warm host first (a launch that is not the first one): a cold first activity would eat
        // into the prefetch's 3 s. Then the data is cleared, so the next launch is a first one.
        SharedPreferences prefs = app.getSharedPreferences("local_storage_shared", Context.MODE_PRIVATE);
        // The launched flag marks this warm launch as a later one.
        prefs.edit().putBoolean("xms_launched", true).commit();
        GameHost.launch(null);
        // commit writes synchronously, unlike apply, so the cleared state is in place before the
        // next launch reads it.
        prefs.edit().clear().commit();
        GameHost.ab.setStrategy(GROUP_A);
        freshProcessState();
    }

    @After
    public void tearDown() throws Exception {
        // An empty strategy keeps this test's group A from carrying into later tests of the same
        // process.
        GameHost.ab.setStrategy("[]");
        XmsfDevice.shutDown();
        freshProcessState();
    }

    /** The manager is a singleton of the process; a launch of a new process starts without it. */
    private static void freshProcessState() throws Exception {
        // Setting the static field to null with a null receiver drops the process-wide singleton,
        // so the next launch builds a new manager.
        Field instance = XMSManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static List<String> stages(JSONObject xmsEvent) throws Exception {
        // The list field is a JSON array encoded as a string, so it is parsed a second time. Each
        // entry is flattened to its stage name, a colon and its status, for example a stage name
        // followed by :0.
        JSONArray list = new JSONArray(xmsEvent.getJSONObject("data").getString("list"));
        List<String> stages = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            stages.add(list.getJSONObject(i).getString("stage") + ":" + list.getJSONObject(i).getInt("status"));
        }
        return stages;
    }

    @Test
    public void firstLaunchUnpacksThePrefetchedPackageIntoTheGameCacheAndLaterLaunchesDoNot() throws Exception {
        // The package holds a directory entry, one file under resources, one under main, and a
        // top-level readme.txt. The cache list ends up with only the two files under folders.
        File zip = new File(app.getCacheDir(), "prefetched.zip");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("resources/"));
            out.putNextEntry(new ZipEntry("resources/native/ab/cd.png"));
            out.write(png);
            out.putNextEntry(new ZipEntry("main/index.js"));
            out.write("window.boot();".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("not in a bundle".getBytes(StandardCharsets.UTF_8));
        }
        // Registers the zip as what the device service delivers for this package. The AB request
        // count is read before the launch, so exactly one new request can be asserted.
        XmsfDevice.prefetchOnNextInstall(app.getPackageName(), zip);
        int requests = GameHost.ab.requestCount();

        GameHost.launch(null);
        GameHost.send("{\"message\":\"getAppInfo\"}");
        JSONObject event = GameHost.awaitReply("xmsEvent", 15000);
        assertNotNull(event);
        // Each stage reports 0 when it starts and 1 when it succeeds: both entries of the first
        // stage come first, then both of the second.
        assertEquals(List.of("XMS预加载:0", "XMS预加载:1", "XMS解压:0", "XMS解压:1"), stages(event));
        assertEquals(requests + 1, GameHost.ab.requestCount());

        // cacheList.json maps each entry path to its bundle and a url relative to gamecaches. For
        // example, resources/native/ab/cd.png is recorded with bundle resources. Two entries means
        // the directory entry and readme.txt were left out.
        File cache = new File(app.getFilesDir(), "gamecaches");
        JSONObject files = new JSONObject(new String(Files.readAllBytes(new File(cache, "cacheList.json").toPath()),
                StandardCharsets.UTF_8)).getJSONObject("files");
        assertEquals(2, files.length());
        JSONObject image = files.getJSONObject("resources/native/ab/cd.png");
        assertEquals("resources", image.getString("bundle"));
        assertArrayEquals(png, Files.readAllBytes(new File(cache, image.getString("url")).toPath()));
        assertEquals("window.boot();", new String(Files.readAllBytes(
                new File(cache, files.getJSONObject("main/index.js").getString("url")).toPath()), StandardCharsets.UTF_8));
        assertFalse(files.has("readme.txt"));

        // The drawn group is kept and reported to JS.
        GameHost.send("{\"message\":\"getAppInfo\"}");
        // The drawn group shows up as ab_xms in the next getAppInfo reply.
        assertEquals("A", GameHost.awaitReply("getAppInfo", 0).getJSONObject("data").getString("ab_xms"));

        // A later launch asks nothing and preloads nothing.
        freshProcessState();
        // The singleton is reset but the preferences are kept, so this is a later launch: no
        // xmsEvent arrives within 500 ms and the AB request count stays the same.
        GameHost.launch(null);
        GameHost.send("{\"message\":\"getAppInfo\"}");
        assertNull(GameHost.awaitReply("xmsEvent", 500));
        assertEquals(requests + 1, GameHost.ab.requestCount());
    }

    @Test
    public void aFailedPrefetchIsReportedWithItsCode() throws Exception {
        // Nothing prefetched: the service answers 1, which the report keeps apart from a stage start/success as 2.
        GameHost.launch(null);
        GameHost.send("{\"message\":\"getAppInfo\"}");
        JSONObject event = GameHost.awaitReply("xmsEvent", 15000);
        assertNotNull(event);
        // No success follows the start, and no second stage appears, so the gamecaches directory
        // is never created.
        assertEquals(List.of("XMS预加载:0", "XMS预加载:2"), stages(event));
        assertFalse(new File(app.getFilesDir(), "gamecaches").exists());
    }
}
