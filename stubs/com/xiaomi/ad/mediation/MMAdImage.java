// Stand-in for the MiMo ad SDK's ad image (see feedad.MMFeedAd).
package com.xiaomi.ad.mediation;

public class MMAdImage {
    private final String url;

    public MMAdImage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
