// Stand-in for the MiMo ad SDK's logger (MiMo mediation SDK, not on any registry): writes to logcat.
package com.xiaomi.ad.common.util;

import android.util.Log;

public class MLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
