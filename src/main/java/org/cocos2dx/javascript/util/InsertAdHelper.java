/*
 * Loads one interstitial template ad at a time, shows it over the Cocos activity and forwards each
 * ad event to JS. Three static fields hold the shared state: the loaded ad, the unit id it was
 * loaded for, and the dimmed layer that holds the ad's container. A load must succeed for a unit
 * id before showInsertAd with that id does more than report a failure. Dismissal and show errors
 * both tear everything down through closeInsertAd, so every later show needs a fresh load.
 */
package org.cocos2dx.javascript.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.blankj.utilcode.util.SizeUtils;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import org.cocos2dx.javascript.CySdk;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Interstitial ads: a MiMo template ad shown centred on a dimmed full-screen layer over the game.
 * JS gets onLoad, onShow, onClick, onClose and onError with data.object "insertAd" and the unit id.
 */
public class InsertAdHelper {
    private static final String TAG = "InsertAdHelper";
    /**
     * Set only by a successful load and cleared by closeInsertAd. showInsertAd needs both this and
     * loadedAdUnitId to be set.
     */
    private static MMTemplateAd insertAd = null;
    private static String loadedAdUnitId = null;
    /**
     * Rebuilt by every load. It has a parent only while it is attached to the activity, which is
     * how showInsertAd detects a repeat show.
     */
    private static FrameLayout layer = null;

    public static void loadInsertAd(final String adUnitId) {
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        // Any earlier ad is destroyed and its layer detached before the new one is built, so a
        // failed load leaves nothing loaded.
        closeInsertAd();
        layer = new FrameLayout(activity);
        // Alpha 128 of 255 gives roughly 50% black behind the ad.
        layer.setBackgroundColor(Color.argb(128, 0, 0, 0));
        FrameLayout container = new FrameLayout(activity);
        layer.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        MMAdConfig config = new MMAdConfig();
        config.supportDeeplink = true;
        // The ad is laid out 300 dp wide, converted to pixels, and the view width is set to the
        // same value as the image.
        config.imageWidth = SizeUtils.dp2px(300);
        config.viewWidth = config.imageWidth;
        config.setTemplateContainer(container);
        MMAdTemplate template = new MMAdTemplate(activity.getApplicationContext(), adUnitId);
        template.onCreate();
        template.load(config, new MMAdTemplate.TemplateAdListener() {
            @Override
            public void onTemplateAdLoaded(List<MMTemplateAd> ads) {
                // Only the first returned ad is kept. A null or empty list is reported to JS as a
                // load failure with "no ad".
                if (ads == null || ads.isEmpty()) {
                    toJs("onLoad", 1, adUnitId, "no ad");
                    return;
                }
                insertAd = ads.get(0);
                loadedAdUnitId = adUnitId;
                toJs("onLoad", 0, adUnitId, null);
            }

            @Override
            public void onTemplateAdLoadError(MMAdError error) {
                toJs("onLoad", 1, adUnitId, error.errorMessage);
            }
        });
    }

    /** Shows the ad loaded for this unit id; with none, JS gets onShow with result 1. A show while it is shown does nothing. */
    public static void showInsertAd(final String adUnitId) {
        if (insertAd == null || !adUnitId.equals(loadedAdUnitId)) {
            toJs("onShow", 1, adUnitId, "no ad loaded");
            return;
        }
        if (layer.getParent() != null) {
            return; // already on screen: the shown ad stays as it is
        }
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        // The layer fills the content area above the game view. Android requires changes to the
        // window's view tree to be made on the UI thread.
        activity.addContentView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        insertAd.showAd(new MMTemplateAd.TemplateAdInteractionListener() {
            @Override
            public void onAdShow() {
                toJs("onShow", 0, adUnitId, null);
            }

            @Override
            public void onAdClicked() {
                toJs("onClick", 0, adUnitId, null);
            }

            @Override
            public void onAdDismissed() {
                // onClose reaches JS before the teardown. After the teardown the ad is gone, so a
                // new load is needed before the next show.
                toJs("onClose", 0, adUnitId, null);
                closeInsertAd();
            }

            @Override
            public void onError(MMAdError error) {
                toJs("onError", 1, adUnitId, error.errorMessage);
                closeInsertAd();
            }
        });
    }

    /** Destroys the loaded ad and takes its layer off the screen. */
    public static void closeInsertAd() {
        if (insertAd != null) {
            insertAd.destroy();
            insertAd = null;
        }
        if (layer != null && layer.getParent() != null) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        loadedAdUnitId = null;
    }

    private static void toJs(String event, int result, String adUnitId, String errorMsg) {
        try {
            JSONObject data = new JSONObject();
            data.put("object", "insertAd");
            data.put("adUnitId", adUnitId);
            if (errorMsg != null) {
                data.put("errorMsg", errorMsg);
            }
            CySdk.native2Js(event, result, data);
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so it surfaces in whichever ad callback
            // called toJs.
            throw new RuntimeException(e);
        }
    }
}
