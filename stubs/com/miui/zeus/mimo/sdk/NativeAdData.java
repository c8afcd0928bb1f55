// Stand-in for the MiMo SDK's native ad material (MiMo SDK, not on any registry): style and
// material type of a self-rendered ad (see com.xiaomi.ad.mediation.feedad.MMFeedAd).
package com.miui.zeus.mimo.sdk;

public class NativeAdData {
    private final int adStyle;
    private final int materialType;

    public NativeAdData(int adStyle, int materialType) {
        this.adStyle = adStyle;
        this.materialType = materialType;
    }

    public int getAdStyle() {
        return adStyle;
    }

    public int getMaterialType() {
        return materialType;
    }
}
