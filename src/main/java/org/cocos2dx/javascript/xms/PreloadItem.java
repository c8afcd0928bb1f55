/*
 * Holds one preload entry: a bundle name, a path built from that name plus the current time, a
 * width and a suffix, and the creation time in milliseconds kept as a BigInteger.
 */
package org.cocos2dx.javascript.xms;

import java.math.BigInteger;

public class PreloadItem {
    /**
     * 文件夹名字
     */
    public String bundle = "";
    /**
     * 由文件夹名字、时间戳、宽度和后缀名拼成的路径
     */
    public String url = "";
    /**
     * 创建时的时间戳
     */
    public BigInteger lastTime;

    /**
     * @param bundle   文件夹名字
     * @param width    宽度
     * @param suffix   文件后缀名
     */
    public PreloadItem(String bundle, int width, String suffix) {
        this.bundle = bundle;
        // The time and the width are joined with no separator, so bundle "ui", width 720 and
        // suffix "png" give "ui/" + millis + "720.png"; lastTime reads the clock again, so it can
        // differ slightly from the time inside url.
        this.url =
            bundle
                + "/"
                + String.valueOf(System.currentTimeMillis())
                + width
                + "."
                + suffix;
        this.lastTime = new BigInteger(String.valueOf(System.currentTimeMillis()));
    }
}
