// Stand-in for the MiMo ad SDK's request settings (MiMo mediation SDK, not on any registry): holds
// the sizes and the containers/activities the ads are shown in.
package com.xiaomi.ad.mediation;

import android.app.Activity;
import android.view.ViewGroup;

public class MMAdConfig {
    public int imageWidth;
    public int imageHeight;
    public int viewWidth;
    public int viewHeight;
    public int adCount = 1;
    public boolean supportDeeplink;

    ViewGroup templateContainer;
    ViewGroup bannerContainer;
    Activity bannerActivity;
    Activity rewardVideoActivity;
    Activity feedActivity;

    public void setTemplateContainer(ViewGroup container) {
        this.templateContainer = container;
    }

    public void setBannerContainer(ViewGroup container) {
        this.bannerContainer = container;
    }

    public void setBannerActivity(Activity activity) {
        this.bannerActivity = activity;
    }

    public void setRewardVideoActivity(Activity activity) {
        this.rewardVideoActivity = activity;
    }

    public void setFeedActivity(Activity activity) {
        this.feedActivity = activity;
    }
}
