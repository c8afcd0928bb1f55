/*
 * Runs a task on a shared cached thread pool and waits a set number of seconds for its result. It
 * returns the fallback value when the task throws, times out, or the wait is interrupted.
 */
package com.xiaomi.xms.base;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TimeoutExecutor {

  public static <T> T callWithDefaultTimeout(Callable<T> callable, T defaultResult) {
    return callWithTimeout(callable, defaultResult, 5);
  }

  private static final ExecutorService executor = Executors.newCachedThreadPool();

  public static <T> T callWithTimeout(Callable<T> callable, T defaultResult, long timeoutSeconds) {
    if (callable == null) {
      // A null task returns null, not the fallback value.
      return null;
    }
    Future<T> future = executor.submit(callable);
    T result = defaultResult;
    try {
      result = future.get(timeoutSeconds, TimeUnit.SECONDS);
    } catch (Exception ex) {
      XmsLog.error("TimeoutCalling", "call exception", ex);
      // Stops waiting and interrupts the task if it is still running.
      future.cancel(true);
    }
    return result;
  }
}
