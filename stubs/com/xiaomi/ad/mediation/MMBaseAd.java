// Part of the MiMo ad SDK stand-in (MiMo mediation SDK, not on any registry): what template, banner
// and reward-video ads share. Every value is made from the request: the id from the unit id, the
// placement from the unit id, the "mimo" DSP, an expiry 30 minutes after the load.
package com.xiaomi.ad.mediation;

import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MMBaseAd {
    private static final long LIFETIME_MS = 30 * 60 * 1000L;

    protected final String adUnitId;
    protected final MMAdConfig config;
    private final String adId;
    private final String adType;
    private final long expireTime;
    private final Map<String, Object> mediaExtraInfo = new HashMap<>();
    protected View shownView;
    protected boolean destroyed;

    protected MMBaseAd(String adUnitId, MMAdConfig config, String adType) {
        this.adUnitId = adUnitId;
        this.config = config;
        this.adId = AdStandIn.newAdId(adUnitId);
        this.adType = adType;
        this.expireTime = System.currentTimeMillis() + LIFETIME_MS;
        mediaExtraInfo.put("adUnitId", adUnitId);
    }

    public String getAdId() {
        return adId;
    }

    public String getAdType() {
        return adType;
    }

    public String getDspName() {
        return "mimo";
    }

    public String getPlaceMentId() {
        return adUnitId;
    }

    public String getWeight() {
        return "1";
    }

    public long getExpireTime() {
        return expireTime;
    }

    public Object getDspWeightList() {
        return Collections.singletonList(getDspName() + ":" + getWeight());
    }

    public Map<String, Object> getMediaExtraInfo() {
        return mediaExtraInfo;
    }

    public TrackAd generateTrackAd() {
        return new TrackAd(this);
    }

    /** Removes the ad's view from its container; the ad can't be shown any more. */
    public void destroy() {
        destroyed = true;
        AdStandIn.removeFromParent(shownView);
        shownView = null;
    }

    /** The ad's tracking record. */
    public static class TrackAd {
        private final JSONObject json = new JSONObject();

        TrackAd(MMBaseAd ad) {
            try {
                json.put("adId", ad.adId).put("adUnitId", ad.adUnitId).put("adType", ad.adType)
                        .put("dspName", ad.getDspName()).put("expireTime", ad.expireTime);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public JSONObject getJsonObject() {
            return json;
        }
    }
}
