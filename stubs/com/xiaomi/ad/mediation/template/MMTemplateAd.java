// Stand-in for the MiMo ad SDK's template ad (see MMAdTemplate): showAd puts the placeholder into
// the template container of the request and reports the show; its button reports a click, its
// close control a dismiss (and takes the view away).
package com.xiaomi.ad.mediation.template;

import android.view.ViewGroup;

import com.xiaomi.ad.mediation.AdStandIn;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMBaseAd;

public class MMTemplateAd extends MMBaseAd {

    MMTemplateAd(String adUnitId, MMAdConfig config) {
        super(adUnitId, config, "template");
    }

    public void showAd(final TemplateAdInteractionListener listener) {
        final ViewGroup container = AdStandIn.templateContainer(config);
        if (container == null || destroyed) {
            AdStandIn.post(() -> listener.onError(AdStandIn.notShowable(destroyed ? "ad destroyed" : "no template container")));
            return;
        }
        AdStandIn.removeFromParent(shownView);
        shownView = AdStandIn.placeholder(container.getContext(), "Ad",
                v -> listener.onAdClicked(),
                v -> {
                    listener.onAdDismissed();
                    AdStandIn.removeFromParent(shownView);
                });
        int width = config.viewWidth > 0 ? config.viewWidth : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = config.viewHeight > 0 ? config.viewHeight
                : config.viewWidth > 0 ? config.viewWidth * 3 / 4 : ViewGroup.LayoutParams.WRAP_CONTENT;
        container.addView(shownView, new ViewGroup.LayoutParams(width, height));
        AdStandIn.post(listener::onAdShow);
    }

    public interface TemplateAdInteractionListener {
        void onAdShow();

        void onAdClicked();

        void onAdDismissed();

        void onError(MMAdError error);
    }
}
