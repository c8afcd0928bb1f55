/*
 * Thin wrappers over Android Log at info, warn and error levels, adding a fixed SDK marker to each
 * message so its lines are easy to pick out.
 */
package com.xiaomi.xms.base;

import android.util.Log;

public class XmsLog {

  public static void info(String tag, String info) {
    Log.i(tag, "[XMS][SDK_BASE_VERSION: 1.0.51-SNAPSHOT] " + info);
  }

  public static void error(String tag, String msg, Throwable throwable) {
    Log.e(tag, "[XMS][SDK_BASE_VERSION: 1.0.51-SNAPSHOT] " + msg, throwable);
  }

  public static void warn(String tag, String msg, Throwable throwable) {
    Log.w(tag, "[XMS][SDK_BASE_VERSION: 1.0.51-SNAPSHOT] " + msg, throwable);
  }
}
