package org.cocos2dx.javascript.bean.SelfRenderAdBean;

/**
 * Size and position of the ad button in dp, and its colour ("yellow", or blue otherwise).
 */
public class BtnStyle {
    private int w;
    private int h;
    private int x;
    private int y;
    private String color;

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "BtnStyle{" +
                "w=" + w +
                ", h=" + h +
                ", x=" + x +
                ", y=" + y +
                ", color='" + color + '\'' +
                '}';
    }
}
