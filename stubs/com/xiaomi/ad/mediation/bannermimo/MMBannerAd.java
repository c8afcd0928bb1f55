// Stand-in for the MiMo ad SDK's banner (see MMAdBanner): show fills the banner container of the
// request with the placeholder and reports the show; its button reports a click, its close
// control a dismiss (and takes the view away). No container: a render failure.
package com.xiaomi.ad.mediation.bannermimo;

import android.view.ViewGroup;

import com.xiaomi.ad.mediation.AdStandIn;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMBaseAd;

public class MMBannerAd extends MMBaseAd {

    MMBannerAd(String adUnitId, MMAdConfig config) {
        super(adUnitId, config, "banner");
    }

    public void show(final AdBannerActionListener listener) {
        final ViewGroup container = AdStandIn.bannerContainer(config);
        if (container == null || destroyed) {
            final String why = destroyed ? "ad destroyed" : "no banner container";
            AdStandIn.post(() -> listener.onAdRenderFail(AdStandIn.ERROR_NOT_SHOWABLE, why));
            return;
        }
        AdStandIn.removeFromParent(shownView);
        shownView = AdStandIn.placeholder(container.getContext(), "Ad",
                v -> listener.onAdClicked(),
                v -> {
                    listener.onAdDismissed();
                    AdStandIn.removeFromParent(shownView);
                });
        container.addView(shownView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        AdStandIn.post(listener::onAdShow);
    }

    public interface AdBannerActionListener {
        void onAdClicked();

        void onAdShow();

        void onAdRenderFail(int code, String message);

        void onAdDismissed();
    }
}
