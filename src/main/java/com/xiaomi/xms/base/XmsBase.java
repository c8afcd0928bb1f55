package com.xiaomi.xms.base;

import android.app.Application;
import android.content.Context;

/**
 * Static entry point of the XMS client. init stores the application context that every other
 * part reads, so it must run before the first connect; the other calls go to CoreServiceManager.
 */
public class XmsBase {

  private static volatile Application application;

  public static void init(Application application) {
    XmsBase.application = application;
  }

  public static Context getAppContext() {
    return application;
  }

  /**
   * The result arrives later through the connection's onSuccess or onError.
   */
  public static void connect(Connection<?> connection) {
    CoreServiceManager.getInstance().connectXmsService(connection);
  }

  public static void disconnect(Connection<?> connection) {
    CoreServiceManager.getInstance().disconnectXmsService(connection);
  }

  /**
   * Pings the service binder, so avoid calling it on the main thread.
   */
  public static boolean isAvailable(Connection<?> connection) {
    return CoreServiceManager.getInstance().isXmsServiceAvailable(connection);
  }

  /**
   * Disconnects every connection and unbinds the core service, on the caller's thread.
   */
  public static void release() {
    CoreServiceManager.getInstance().disconnectAll();
  }
}
