package org.cocos2dx.javascript.bean.SelfRenderAdBean;

/**
 * Box of a self-render ad in dp: its size, and either its position (isCustom) or an offset from
 * the centre of the display.
 */
public class AdStyle {
    private int w;
    private int h;
    private int x;
    private int y;
    private int offsetX;
    private int offsetY;
    private boolean isCustom;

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

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public boolean isCustom() {
        return isCustom;
    }

    @Override
    public String toString() {
        return "AdStyle{" +
                "w=" + w +
                ", h=" + h +
                ", x=" + x +
                ", y=" + y +
                ", offsetX=" + offsetX +
                ", offsetY=" + offsetY +
                ", isCustom=" + isCustom +
                '}';
    }
}
