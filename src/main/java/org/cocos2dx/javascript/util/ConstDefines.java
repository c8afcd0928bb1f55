package org.cocos2dx.javascript.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide values shared by the bridge and the ad layers. The real screen size is set by
 * AppActivity, the design size and release flag by JS (setBaseGameParams).
 */
public class ConstDefines {
    /** App id of the in-house tracker SDK (placeholder). */
    public static String SC_SDK_APP_ID = "YOUR_SC_SDK_APP_ID";
    public static int deviceRealWidth = 0;
    public static int deviceRealHeight = 0;
    public static float deviceDensity = 0;
    public static int gameDesignWidth = 0;
    public static int gameDesignHeight = 0;
    public static boolean isRelease = false;
    /** Hap links that the hap hook lets through. */
    public static List<String> hapHookWhiteList = new CopyOnWriteArrayList<>();
}
