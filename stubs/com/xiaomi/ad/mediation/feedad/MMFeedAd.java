// Stand-in for the MiMo ad SDK's self-render (feed) ad (see MMAdFeed): a big-picture web-page ad
// of the "mimo" DSP whose texts are made from its id. registerView puts the app's own ad view (or,
// without one, the placeholder) into the given container with a close control, reports the show,
// and reports a click for the ad view and every creative or click view; the close control reports
// the close. No container (or a destroyed ad): a show error. destroy takes the views it put there
// away.
package com.xiaomi.ad.mediation.feedad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miui.zeus.mimo.sdk.NativeAdData;
import com.xiaomi.ad.mediation.AdStandIn;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MMFeedAd {
    private static final long LIFETIME_MS = 30 * 60 * 1000L;
    private static final int STYLE_BIG_PICTURE = 211;
    private static final int MATERIAL_IMAGE = 1;
    private static final int PATTERN_BIG_PICTURE = 1;
    private static final int INTERACTION_WEBPAGE = 2;
    private static final String IMAGE_URL = "about:blank";

    private final String adUnitId;
    private final String adId;
    private final long expireTime;
    private final NativeAdData nativeAdData = new NativeAdData(STYLE_BIG_PICTURE, MATERIAL_IMAGE);
    private final List<View> addedViews = new ArrayList<>();
    private boolean destroyed;
    private boolean closed;

    MMFeedAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.adId = AdStandIn.newAdId(adUnitId);
        this.expireTime = System.currentTimeMillis() + LIFETIME_MS;
    }

    public String getAdId() {
        return adId;
    }

    public String getDspName() {
        return "mimo";
    }

    public boolean isValid() {
        return !destroyed && !closed && System.currentTimeMillis() < expireTime;
    }

    /** The app closed the ad itself: it is no longer valid. */
    public void notifyAdClosed() {
        closed = true;
    }

    public void destroy() {
        destroyed = true;
        for (View view : addedViews) {
            AdStandIn.removeFromParent(view);
        }
        addedViews.clear();
    }

    public Object getNativeAdData() {
        return nativeAdData;
    }

    public int getMaterialWidth() {
        return 1280;
    }

    public int getMaterialHeight() {
        return 720;
    }

    public List<MMAdImage> getImageList() {
        return Collections.singletonList(new MMAdImage(IMAGE_URL));
    }

    public MMAdImage getIcon() {
        return new MMAdImage(IMAGE_URL);
    }

    public String getTitle() {
        return "Ad " + adId;
    }

    public String getDescription() {
        return "Ad of unit " + adUnitId;
    }

    public String getAppName() {
        return null;
    }

    public String getAppVersion() {
        return null;
    }

    public String getIntroductionUrl() {
        return null;
    }

    public String getDeveloperName() {
        return null;
    }

    public String getPermissionUrl() {
        return null;
    }

    public String getPrivacyUrl() {
        return null;
    }

    public int getPatternType() {
        return PATTERN_BIG_PICTURE;
    }

    public int getInteractionType() {
        return INTERACTION_WEBPAGE;
    }

    public String getBrand() {
        return getDspName();
    }

    public String getPackageName() {
        return null;
    }

    public int getAdStyle() {
        return nativeAdData.getAdStyle();
    }

    public int getAssetOrientation() {
        return 0;
    }

    public String getVideoUrl() {
        return null;
    }

    public int getVideoDuration() {
        return 0;
    }

    public String getCTAText() {
        return "Open";
    }

    public String getAdLogo() {
        return IMAGE_URL;
    }

    /**
     * @param adMarkParams where the SDK's own ad mark would go; the stand-in draws none
     * @param videoListener unused: the stand-in has no video ads
     */
    public void registerView(Activity activity, ViewGroup container, View nativeAdView,
                             List<View> creativeViews, List<View> clickViews,
                             FrameLayout.LayoutParams adMarkParams,
                             final FeedAdInteractionListener listener, Object videoListener) {
        if (container == null || destroyed) {
            final String why = destroyed ? "ad destroyed" : "no container";
            AdStandIn.post(() -> listener.onAdError(this, AdStandIn.notShowable(why)));
            return;
        }
        View.OnClickListener onClick = v -> listener.onAdClicked(this);
        View.OnClickListener onClose = v -> {
            closed = true;
            listener.onAdClosed(this);
        };
        View adView = nativeAdView;
        if (adView == null) {
            adView = AdStandIn.placeholder(activity, getCTAText(), onClick, onClose);
        } else {
            adView.setOnClickListener(onClick);
            for (List<View> views : Arrays.asList(creativeViews, clickViews)) {
                if (views == null) {
                    continue;
                }
                for (View view : views) {
                    if (view != null) {
                        view.setOnClickListener(onClick);
                    }
                }
            }
        }
        if (adView.getParent() == null) {
            if (adView.getLayoutParams() == null) {
                adView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            container.addView(adView);
            addedViews.add(adView);
        }
        if (nativeAdView != null) {
            View close = AdStandIn.closeControl(activity, onClose);
            container.addView(close);
            addedViews.add(close);
        }
        AdStandIn.post(() -> listener.onAdShown(this));
    }

    public interface FeedAdInteractionListener {
        void onAdClicked(MMFeedAd ad);

        void onAdShown(MMFeedAd ad);

        void onAdClosed(MMFeedAd ad);

        void onAdError(MMFeedAd ad, MMAdError error);
    }
}
