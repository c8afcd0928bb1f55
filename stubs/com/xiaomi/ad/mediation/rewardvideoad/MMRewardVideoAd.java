// Stand-in for the MiMo ad SDK's reward video (see MMAdRewardVideo): showAd plays it as a user
// watching to the end: shown, complete, reward, closed, in that order on the main thread.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;

import com.xiaomi.ad.mediation.AdStandIn;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMBaseAd;

public class MMRewardVideoAd extends MMBaseAd {
    /** Landing page opened by a click. */
    private static final int INTERACTION_WEBPAGE = 2;

    private RewardVideoAdInteractionListener listener;

    MMRewardVideoAd(String adUnitId, MMAdConfig config) {
        super(adUnitId, config, "rewardVideo");
    }

    public int getInteractionType() {
        return INTERACTION_WEBPAGE;
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        final RewardVideoAdInteractionListener l = listener;
        if (l == null) {
            return;
        }
        if (destroyed) {
            AdStandIn.post(() -> l.onAdError(this, AdStandIn.notShowable("ad destroyed")));
            return;
        }
        AdStandIn.post(() -> {
            l.onAdShown(this);
            l.onAdVideoComplete(this);
            l.onAdReward(this, new MMAdReward());
            l.onAdClosed(this);
        });
    }

    public interface RewardVideoAdInteractionListener {
        void onAdShown(MMRewardVideoAd ad);

        void onAdClicked(MMRewardVideoAd ad);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdVideoSkipped(MMRewardVideoAd ad);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);

        void onAdError(MMRewardVideoAd ad, MMAdError error);
    }
}
