/*
 * Holds the ad image's width, height and position in dp, exposes them only through getters, and
 * toString prints all four for logs.
 */
package org.cocos2dx.javascript.bean.SelfRenderAdBean;

/**
 * Size and position of the ad image in dp.
 */
public class ImageStyle {
    private int w;
    private int h;
    private int x;
    private int y;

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

    @Override
    public String toString() {
        return "ImageStyle{" +
                "w=" + w +
                ", h=" + h +
                ", x=" + x +
                ", y=" + y +
                '}';
    }
}
