// Stand-in for the MiMo ad SDK's reward (see MMRewardVideoAd).
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
    MMAdReward() {
    }
}
