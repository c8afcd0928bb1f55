/*
 * Runs posted tasks one at a time, in posting order, on its own named background thread, which is
 * started when the object is built; null tasks are dropped silently.
 */
package com.xiaomi.xms.base;

import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundHandler {

  private final Handler handler;

  public BackgroundHandler(String name) {
    HandlerThread handlerThread = new HandlerThread(name);
    handlerThread.start();
    // getLooper blocks until the just-started thread has prepared its looper, so the handler is
    // never built without one.
    handler = new Handler(handlerThread.getLooper());
  }

  public void post(Runnable runnable) {
    if (runnable == null) {
      return;
    }
    handler.post(runnable);
  }

  public void postDelayed(Runnable runnable, long delayMillis) {
    if (runnable == null) {
      return;
    }
    handler.postDelayed(runnable, delayMillis);
  }
}
