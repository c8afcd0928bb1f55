package org.cocos2dx.javascript.quickAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cy.ads.basic.callback.QuickAdsSDK;
import com.cy.ads.basic.ui.reward.QuickRewardVideoActivity;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Properties;

import standins.host.GameHost;
import standins.quickapp.QuickAppEngine;
import standins.xmsf.XmsfDevice;

/** Job 18: quick ads through the bridge, from the load to the reward sent as onClose. */
@RunWith(RobolectricTestRunner.class)
// The SDK keeps its state, its local server and the base URL of its API for the whole process: this
// test has a sandbox of its own (a process of its own) and gives the JVM's settings back after it.
@Config(instrumentedPackages = "org.cocos2dx.javascript.quickAd")
public class QuickAdTest {
    private final Properties settings = (Properties) System.getProperties().clone();

    @After
    public void tearDown() {
        XmsfDevice.shutDown();
        QuickAdsSDK.INSTANCE.release();
        System.setProperties(settings);
    }

    @Test
    public void loadShowThroughTheQuickAppAndRewardOnClose() throws Exception {
        ActivityController<AppActivity> game = GameHost.launch(null);
        GameHost.send("{\"message\":\"getAppInfo\"}");

        GameHost.send("{\"message\":\"initQuickAd\",\"uid\":\"\"}");
        assertFalse(QuickAdsSDK.INSTANCE.getInitStatus());
        GameHost.send("{\"message\":\"initQuickAd\",\"uid\":\"user-1\"}");
        assertTrue(QuickAdsSDK.INSTANCE.getInitStatus());

        GameHost.send("{\"message\":\"loadQuickAd\",\"adUnitId\":5}");
        JSONObject loaded = GameHost.awaitReply("onLoad", 15000);
        assertNotNull(loaded);
        JSONObject ad = loaded.getJSONObject("data");
        assertEquals("quickAd", ad.getString("object"));
        assertTrue(ad.getString("bid").startsWith("bid-5-"));
        assertTrue(Double.parseDouble(ad.getString("price")) > 0);

        // The loaded ad is shown: the reward activity opens the ad's quick app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        GameHost.send("{\"message\":\"showQuickAd\",\"adUnitId\":5}");
        Intent reward = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(QuickRewardVideoActivity.class.getName(), reward.getComponent().getClassName());
        ActivityController<QuickRewardVideoActivity> shown = Robolectric.buildActivity(QuickRewardVideoActivity.class, reward).setup();
        QuickAppEngine engine = QuickAppEngine.open(shadowOf(shown.get()).getNextStartedActivity());
        assertEquals(ad.getString("bid"), engine.link.getQueryParameter("bid"));

        // The quick app's page shows (onShow), then it grants the reward (onClose).
        shown.pause();
        assertEquals(200, engine.pageShow());
        JSONObject onShow = GameHost.awaitReply("onShow", 5000);
        assertNotNull(onShow);
        assertEquals(ad.getString("ad_id"), onShow.getJSONObject("data").getString("ad_id"));
        assertEquals(200, engine.reward());
        JSONObject closed = GameHost.awaitReply("onClose", 5000);
        assertNotNull(closed);
        assertEquals(0, closed.getInt("result"));
        assertTrue(closed.getJSONObject("data").getBoolean("status"));
        assertEquals(ad.getString("bid"), closed.getJSONObject("data").getString("bid"));
        shown.resume().pause().stop().destroy();

        // An ad destroyed after its load is not shown again: the next show loads a new one and shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        GameHost.send("{\"message\":\"loadQuickAd\",\"adUnitId\":5}");
        assertEquals(2, awaitLoads(2));
        QuickAd.getInstance().destory();
        GameHost.send("{\"message\":\"showQuickAd\",\"adUnitId\":5}");
        assertEquals(3, awaitLoads(3));
        JSONObject reloaded = GameHost.awaitReply("onLoad", 0).getJSONObject("data");
        Intent again = shadowOf(game.get()).getNextStartedActivity();
        assertNotNull(again);
        shown = Robolectric.buildActivity(QuickRewardVideoActivity.class, again).setup();
        engine = QuickAppEngine.open(shadowOf(shown.get()).getNextStartedActivity());
        assertEquals(reloaded.getString("bid"), engine.link.getQueryParameter("bid"));
        shown.pause().stop().destroy();
    }

    /** The number of onLoad replies, once there are n of them or 15 s have passed. */
    private static long awaitLoads(int n) {
        long loads = 0;
        for (int waited = 0; waited <= 15000; waited += 20) {
            loads = GameHost.replies().stream().filter(r -> "onLoad".equals(r.optString("message"))).count();
            if (loads >= n) {
                break;
            }
            GameHost.pump(20);
        }
        return loads;
    }
}
