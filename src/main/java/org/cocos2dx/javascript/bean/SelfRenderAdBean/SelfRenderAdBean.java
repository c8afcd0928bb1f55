/*
 * Plain mutable holder for one self-rendered ad request: the ad unit id, a design width and three
 * nested style objects. Fields are set one by one through setters and none are validated. toString
 * joins them using each style object's own toString.
 */
package org.cocos2dx.javascript.bean.SelfRenderAdBean;

public class SelfRenderAdBean {
    private String adUnitId;
    /**
     * Left at 0 until setDesignWidth is called; this class implies no unit for it.
     */
    private int designWidth;
    private AdStyle adStyle;
    private ImageStyle imageStyle;
    private BtnStyle btnStyle;

    // Getters
    public String getAdUnitId() {
        return adUnitId;
    }

    public int getDesignWidth() {
        return designWidth;
    }

    public AdStyle getAdStyle() {
        return adStyle;
    }

    public ImageStyle getImageStyle() {
        return imageStyle;
    }

    public BtnStyle getBtnStyle() {
        return btnStyle;
    }

    // Setters
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setDesignWidth(int designWidth) {
        this.designWidth = designWidth;
    }

    public void setAdStyle(AdStyle adStyle) {
        this.adStyle = adStyle;
    }

    public void setImageStyle(ImageStyle imageStyle) {
        this.imageStyle = imageStyle;
    }

    public void setBtnStyle(BtnStyle btnStyle) {
        this.btnStyle = btnStyle;
    }

    // Override toString method
    @Override
    public String toString() {
        return "SelfRenderAdBean{" +
                "adUnitId='" + adUnitId + '\'' +
                ", designWidth=" + designWidth +
                ", adStyle=" + adStyle +
                ", imageStyle=" + imageStyle +
                ", btnStyle=" + btnStyle +
                '}';
    }
}
