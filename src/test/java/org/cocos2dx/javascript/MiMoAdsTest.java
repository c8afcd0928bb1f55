/*
 * Sends the ad jobs to the game host as JSON messages and checks the replies, filtered by the data
 * object of each ad kind, along with the views the jobs leave in the activity. Each test first
 * calls start, which launches the activity, stores it in the activity field and sets the design
 * size used for layout math. tearDown shuts XmsfDevice down after each test. events turns the
 * replies into an ordered message/result list, and last picks the newest reply of a message for
 * one ad kind. The pool test adds template slots directly to the activity's TemplateAdManager.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.MMBaseAd;
import com.xxmddz.mi.R;

import org.cocos2dx.javascript.Manager.TemplateAdManager;
import org.cocos2dx.javascript.struct.TemplateAdContainer;
import org.cocos2dx.javascript.util.InsertAdHelper;
import org.cocos2dx.javascript.util.SelfRenderAdHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import standins.host.GameHost;
import standins.xmsf.XmsfDevice;

/** The MiMo ad jobs as JS sends them (job 17) and the multi-slot template pool (job 20). */
@RunWith(RobolectricTestRunner.class)
public class MiMoAdsTest {
    /**
     * Set by start; each test reads its views and resources from it.
     */
    private AppActivity activity;

    @After
    public void tearDown() {
        XmsfDevice.shutDown();
    }

    private void start() throws Exception {
        activity = GameHost.launch(null).get();
        GameHost.send("{\"message\":\"getAppInfo\"}");
        // Design size 720x1280, not release; template tests later send their own design size to
        // change the scale.
        GameHost.send("{\"message\":\"setBaseGameParams\",\"designWidth\":720,\"designHeight\":1280,\"isRelease\":false}");
    }

    /** "message/result" of each reply for the ad kind, in order. */
    private static List<String> events(String object) {
        List<String> events = new ArrayList<>();
        for (JSONObject reply : GameHost.replies()) {
            JSONObject data = reply.optJSONObject("data");
            // Replies with no data object, or with data for another ad kind, are skipped.
            if (data != null && object.equals(data.optString("object"))) {
                events.add(reply.optString("message") + "/" + reply.optInt("result"));
            }
        }
        return events;
    }

    private static JSONObject last(String message, String object) {
        List<JSONObject> replies = GameHost.replies();
        // Walks backward so that the most recent matching reply's data is returned.
        for (int i = replies.size() - 1; i >= 0; i--) {
            JSONObject data = replies.get(i).optJSONObject("data");
            if (message.equals(replies.get(i).optString("message")) && data != null && object.equals(data.optString("object"))) {
                return data;
            }
        }
        return null;
    }

    @Test
    public void initAdAndRewardVideo() throws Exception {
        start();
        GameHost.send("{\"message\":\"initAd\"}");
        // The init success line is logged under the cySdk tag.
        assertTrue(ShadowLog.getLogsForTag("cySdk").stream().anyMatch(l -> l.msg.contains("广告sdk初始化成功")));

        GameHost.send("{\"message\":\"loadVideoAd\",\"adId\":\"\"}");
        // An empty ad id gives onLoad with result 2 and errorCode -100.
        assertEquals(-100, last("onLoad", "videoAd").getInt("errorCode"));
        GameHost.send("{\"message\":\"loadVideoAd\",\"adId\":\"v1\"}");
        assertEquals("v1", last("onLoad", "videoAd").getString("adUnitId"));
        GameHost.send("{\"message\":\"showVideoAd\"}");
        GameHost.send("{\"message\":\"destroyVideoAd\"}");
        // One show runs the whole playback: show, complete, reward and close all arrive before
        // destroy, each with result 0.
        assertEquals(List.of("onLoad/2", "onLoad/0", "onShow/0", "onComplete/0", "onReward/0", "onClose/0", "onDestroy/0"),
                events("videoAd"));
        assertEquals("v1", last("onDestroy", "videoAd").getString("adUnitId"));
    }

    @Test
    public void bannerLoadShowClickClose() throws Exception {
        start();
        GameHost.send("{\"message\":\"loadBannerAd\",\"adId\":\"\"}");
        // The empty id gave onLoad with result 1, unlike the video ad's 2.
        GameHost.send("{\"message\":\"loadBannerAd\",\"adId\":\"b1\"}");
        assertEquals("b1", last("onLoad", "bannerAd").getString("adUnitId"));
        GameHost.send("{\"message\":\"showBannerAd\",\"style\":{\"dspName\":\"mimo\"}}");
        // The show is given 150 of pumped time before the container is checked.
        GameHost.pump(150);
        ViewGroup container = activity.getAppFrameLayout().findViewById(R.id.view_ad_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, activity.getAppFrameLayout().findViewById(R.id.banner_ad_bg).getVisibility());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        // The container sits at the bottom: its top margin plus its height equals the screen
        // height.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, lp.topMargin + lp.height);
        ((ViewGroup) container.getChildAt(0)).getChildAt(0).performClick();
        GameHost.settle();
        GameHost.send("{\"message\":\"closeBanner\"}");
        // closeBanner hides the container but sends no bannerAd event, so the list stops at
        // onClick.
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(List.of("onLoad/1", "onLoad/0", "onShow/0", "onClick/0"), events("bannerAd"));
    }

    @Test
    public void templateLoadShowChangeDestroy() throws Exception {
        start();
        GameHost.send("{\"message\":\"loadTemplateAd\",\"adInfo\":{\"adUnitId\":\"\"}}");
        GameHost.send("{\"message\":\"loadTemplateAd\",\"adInfo\":{\"adUnitId\":\"t1\"}}");
        // This single-slot template load reports the tag container_tag_100.
        assertEquals("container_tag_100", last("onLoad", "templateAd").getString("containerTag"));
        // design 640x940 on the 320x470 host: half a pixel per design unit
        GameHost.send("{\"message\":\"setBaseGameParams\",\"designWidth\":640,\"designHeight\":940,\"isRelease\":false}");
        GameHost.send("{\"message\":\"showTemplateAd\",\"style\":{\"style\":{\"isShow\":true,\"gapTime\":5000,"
                + "\"style\":{\"x\":40,\"y\":100,\"w\":500,\"h\":300,\"offsetY\":40}}}}");
        GameHost.pump(300);
        ViewGroup container = activity.getAppFrameLayout().findViewById(R.id.ad_image_orignal);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        // the offset moves the ad up once: 470 - 50 - 150 - 20
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        // At scale 0.5, x 40 gives 20, w 500 gives 250 and h 300 gives 150.
        assertEquals(List.of(20, 250, 250, 150), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        View mask = activity.getWindow().getDecorView().findViewWithTag("maskView");
        ViewGroup.MarginLayoutParams maskLp = (ViewGroup.MarginLayoutParams) mask.getLayoutParams();
        // The mask view, found by its tag on the decor view, is placed at the same left and top as
        // the ad.
        assertEquals(List.of(20, 250), List.of(maskLp.leftMargin, maskLp.topMargin));
        // isShow goes as the string "false"; the reply's isVisible is false and the container is
        // made INVISIBLE rather than GONE.
        GameHost.send("{\"message\":\"changeTemplateAdStatus\",\"isShow\":\"false\",\"isAutoAdapter\":false,\"showStyle\":{}}");
        assertFalse(last("onChangeVisible", "templateAd").getBoolean("isVisible"));
        assertEquals(View.INVISIBLE, container.getVisibility());
        GameHost.send("{\"message\":\"destoryTemplateAd\"}");
        // Destroying removes the ad view from the container.
        assertEquals(0, container.getChildCount());
        assertEquals(List.of("onLoad/1", "onLoad/0", "onCreated/0", "onShow/0", "onChangeVisible/0", "onDestroy/0"),
                events("templateAd"));
    }

    /** The SDK may give an ad no media extra info. */
    @Implements(MMBaseAd.class)
    public static class NoMediaExtraInfo {
        /**
         * Every MMBaseAd in a test using this shadow answers null here.
         */
        @Implementation
        protected Map<String, Object> getMediaExtraInfo() {
            return null;
        }
    }

    @Test
    @Config(shadows = NoMediaExtraInfo.class)
    public void adsWithoutMediaExtraInfoReportEachEvent() throws Exception {
        // The shadow gives this case a sandbox, and stand-in servers, of its own: the settings
        // that point at them are given back after it.
        Properties settings = (Properties) System.getProperties().clone();
        try {
            start();
            GameHost.send("{\"message\":\"loadVideoAd\",\"adId\":\"v1\"}");
            GameHost.send("{\"message\":\"showVideoAd\"}");
            GameHost.send("{\"message\":\"destroyVideoAd\"}");
            assertEquals(List.of("onLoad/0", "onShow/0", "onComplete/0", "onReward/0", "onClose/0", "onDestroy/0"),
                    events("videoAd"));
            // Without extra info, the video price is reported as the number 0.
            assertEquals(0, last("onDestroy", "videoAd").getInt("adPrice"));
            GameHost.send("{\"message\":\"loadBannerAd\",\"adId\":\"b1\"}");
            GameHost.send("{\"message\":\"showBannerAd\",\"style\":{\"dspName\":\"mimo\"}}");
            GameHost.pump(150);
            // No empty-id load happens in this case, so each list starts at onLoad/0.
            assertEquals(List.of("onLoad/0", "onShow/0"), events("bannerAd"));
            GameHost.send("{\"message\":\"loadTemplateAd\",\"adInfo\":{\"adUnitId\":\"t1\"}}");
            GameHost.send("{\"message\":\"showTemplateAd\",\"style\":{\"style\":{\"isShow\":true,"
                    + "\"style\":{\"x\":40,\"y\":100,\"w\":500,\"h\":300}}}}");
            GameHost.pump(300);
            // The template price is the string "0", not a number as it is for video.
            assertEquals("0", last("onShow", "templateAd").getString("adPrice"));
            GameHost.send("{\"message\":\"changeTemplateAdStatus\",\"isShow\":\"false\",\"isAutoAdapter\":false,\"showStyle\":{}}");
            GameHost.send("{\"message\":\"destoryTemplateAd\"}");
            assertEquals(List.of("onLoad/0", "onCreated/0", "onShow/0", "onChangeVisible/0", "onDestroy/0"),
                    events("templateAd"));
        } finally {
            System.setProperties(settings);
        }
    }

    @Test
    public void nativeAdPreloadCreateHideShowDestroy() throws Exception {
        start();
        // Ad, image and button boxes in design units for a 720-wide design.
        String style = "{\"adUnitId\":\"n1\",\"designWidth\":720,"
                + "\"adStyle\":{\"w\":300,\"h\":250,\"x\":0,\"y\":0,\"offsetX\":0,\"offsetY\":0,\"isCustom\":false},"
                + "\"imageStyle\":{\"w\":280,\"h\":160,\"x\":10,\"y\":10},"
                + "\"btnStyle\":{\"w\":120,\"h\":40,\"x\":90,\"y\":190,\"color\":\"yellow\"}}";
        GameHost.send("{\"message\":\"preloadNativeAd\",\"adInfo\":{\"adUnitId\":\"\"}}");
        // The empty id gave onPreload with result 1; this one gives result 0.
        GameHost.send("{\"message\":\"preloadNativeAd\",\"adInfo\":{\"adUnitId\":\"n1\"}}");
        // the preloaded ad has no view until it is created: hiding or showing it does nothing
        SelfRenderAdHelper.getInstance().hideAd();
        SelfRenderAdHelper.getInstance().showAd();
        GameHost.send("{\"message\":\"createNativeAd\",\"style\":" + style + "}");
        // Creating after a preload shows the ad at once; its onShow carries the ad info with
        // about:blank for image and icon.
        JSONObject adInfo = last("onShow", "nativeAd").getJSONObject("adInfo");
        assertEquals("about:blank", adInfo.getJSONArray("imgUrlList").getString(0));
        assertEquals("about:blank", adInfo.getString("icon"));
        // adContainer is private, so reflection reads the ad view to check its visibility.
        Field field = SelfRenderAdHelper.class.getDeclaredField("adContainer");
        field.setAccessible(true);
        View adView = (View) field.get(SelfRenderAdHelper.getInstance());
        GameHost.send("{\"message\":\"hideNativeAd\"}");
        assertEquals(View.GONE, adView.getVisibility());
        GameHost.send("{\"message\":\"showNativeAd\"}");
        assertEquals(View.VISIBLE, adView.getVisibility());
        GameHost.send("{\"message\":\"destoryNativeAd\",\"isNotifyRecord\":true}");
        // destoryNativeAd clears the current feed ad, so the next create must load a new one.
        assertNull(SelfRenderAdHelper.getInstance().getCurMMFeedAd());
        // without a preload the ad is loaded, then shown
        GameHost.send("{\"message\":\"createNativeAd\",\"style\":" + style + "}");
        // Hide, show and destroy add no nativeAd event, and each onShow here has result 1.
        assertEquals(List.of("onPreload/1", "onPreload/0", "onShow/1", "onLoad/0", "onShow/1"), events("nativeAd"));
    }

    @Test
    public void insertAdLoadShowClose() throws Exception {
        start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int layers = content.getChildCount();
        GameHost.send("{\"message\":\"loadInsertAd\",\"adUnitId\":\"i1\"}");
        // i2 was never loaded, so this show answers onShow with result 1.
        GameHost.send("{\"message\":\"showInsertAd\",\"adUnitId\":\"i2\"}");
        GameHost.send("{\"message\":\"showInsertAd\",\"adUnitId\":\"i1\"}");
        InsertAdHelper.showInsertAd("i1");
        // After two shows of i1, only one layer has been added to the content view, and the direct
        // helper call added no reply.
        assertEquals(layers + 1, content.getChildCount());
        GameHost.send("{\"message\":\"closeInsertAd\"}");
        // Closing removes that layer.
        assertEquals(layers, content.getChildCount());
        assertEquals(List.of("onLoad/0", "onShow/1", "onShow/0"), events("insertAd"));
        assertEquals("i1", last("onShow", "insertAd").getString("adUnitId"));
    }

    private TemplateAdContainer addSlot(TemplateAdManager pool) {
        // Inflated with no parent, then attached to the app frame layout before it is registered.
        View slot = LayoutInflater.from(activity).inflate(R.layout.fragment_template_ad, null);
        activity.getAppFrameLayout().addView(slot);
        // The pool gets the slot root and its ad_image_orignal view; the returned container is
        // what the test drives.
        return pool.addContainer(activity, (ViewGroup) slot, (ViewGroup) slot.findViewById(R.id.ad_image_orignal));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void templatePoolLoadPreShowShowChangeDestroy() throws Exception {
        start();
        TemplateAdManager pool = activity.getTemplateAdManager();
        TemplateAdContainer first = addSlot(pool);
        TemplateAdContainer second = addSlot(pool);
        // Tags follow the order in which slots are added, so the second slot is container_tag_1.
        assertSame(second, pool.getTemplateAdContainerByTag("container_tag_1"));
        // No container is returned for 2 with two slots added.
        assertNull(pool.getTemplateAdContainer(2));

        JSONObject style = new JSONObject("{\"x\":20,\"y\":400,\"w\":300,\"h\":200}");
        // a slot with no ad yet: show and destroy answer without one
        second.showTemplateAd(activity, style, true);
        second.destroyTemplateAd();
        // An empty unit id gives onLoad with result 1 on the second slot.
        second.loadTemplateAd(activity, "", style, false, true);
        GameHost.settle();
        // With true as the fourth argument, the load also reports onPoolShow with isPoolShow true.
        first.loadTemplateAd(activity, "p1", style, true, true);
        GameHost.settle();
        assertEquals("container_tag_0", last("onLoad", "templateAd").getString("containerTag"));
        assertTrue(last("onPoolShow", "templateAd").getBoolean("isPoolShow"));
        first.showTemplateAd(activity, style, true);
        GameHost.settle();
        // Showing reports the unit id p1 that the slot loaded.
        assertEquals("p1", last("onShow", "templateAd").getString("adUnitId"));
        first.changeTemplateAdStatus("false", style, false, true);
        // Hiding leaves the ad container INVISIBLE, and this direct call sends no onChangeVisible
        // reply.
        assertEquals(View.INVISIBLE, first.adContainer.getVisibility());
        // design 1280x470 on the 640x940 px host: x and w at 0.5, y and h at 2, each converted once
        GameHost.send("{\"message\":\"setBaseGameParams\",\"designWidth\":1280,\"designHeight\":470,\"isRelease\":false}");
        first.changeTemplateAdStatus("true", new JSONObject("{\"x\":100,\"y\":100,\"w\":300,\"h\":100}"), false, true);
        // Showing again puts the slot's containerView back under the app frame layout.
        assertSame(activity.getAppFrameLayout(), first.containerView.getParent());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) first.adContainer.getLayoutParams();
        // Here x 100 gives 50, w 300 gives 150 and h 100 gives 200.
        assertEquals(List.of(50, 740, 150, 200), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        first.destroyTemplateAd();
        GameHost.settle();
        // Destroy empties the ad container once the host has settled.
        assertEquals(0, first.adContainer.getChildCount());
        // The first two entries answer the show and destroy on the empty second slot, and onLoad/1
        // answers its empty-id load. The rest come from the first slot, ending with the onDestroy
        // of its destroy.
        assertEquals(List.of("onShow/1", "onDestroy/0", "onLoad/1", "onCreated/0", "onLoad/0", "onPoolShow/0",
                "onCreated/0", "onShow/0", "onShow/0", "onDestroy/0"), events("templateAd"));
    }
}
