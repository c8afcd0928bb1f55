/*
 * Carries only the ad unit id for a preload request; toString labels it SelfRenderAdBean, the same
 * label the fuller bean uses.
 */
package org.cocos2dx.javascript.bean.SelfRenderAdBean;

public class PreloadSelfRenderAdBean {
    private String adUnitId;

    // Getter
    public String getAdUnitId() {
        return adUnitId;
    }

    // Setter
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String toString() {
        return "SelfRenderAdBean{" +
                "adUnitId='" + adUnitId + '\'' +
                '}';
    }
}
