/*
 * Keeps one ConnectionInfo per client Connection and runs every connect and disconnect step on one
 * background thread, using the helper for the core binding. connectXmsService and
 * disconnectXmsService only queue work. connectInternal binds the core when needed, then requests
 * the per-service interface with a five-second timeout and binds it. The map is concurrent because
 * duplicate and availability checks read it on caller threads while the worker writes it. Failures
 * reach the ConnectionInfo through onConnectError with negative codes.
 */
package com.xiaomi.xms.base;

import android.os.IInterface;
import android.os.RemoteException;

import com.xiaomi.xms.core.IXmsService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CoreServiceManager {

  private static final String TAG = "CoreServiceManager";
  /**
   * An entry is added only when a connect starts against a live core, and it is removed by
   * disconnectService or disconnectAll; a failed connect leaves its entry in place.
   */
  private final Map<Connection<?>, ConnectionInfo<?>> connections = new ConcurrentHashMap<>();
  private final BackgroundHandler workHandler;
  private final CoreServiceHelper coreServiceHelper;

  private CoreServiceManager() {
    workHandler = new BackgroundHandler("core_service_manager");
    coreServiceHelper = new CoreServiceHelper() {
      @Override
      void onBinderDied() {
        XmsLog.info(TAG, "CoreService onBinderDied");
        for (ConnectionInfo<?> info : connections.values()) {
          if (info == null) {
            continue;
          }
          if (info.isServiceConnected()) {
            continue;
          }
          info.onConnectError(-103, "Core Service binder is died.", null);
        }
      }
    };
  }

  public static CoreServiceManager getInstance() {
    return CoreServiceManagerHolder.instance;
  }

  /**
   * Synchronized with disconnectService so a connect and a disconnect never interleave. The start
   * time and start event are recorded before the readiness check, so attempts that fail are
   * tracked too.
   */
  private synchronized <T extends IInterface> void connectService(final ConnectionInfo<T> info) {
    if (info == null) {
      XmsLog.info(TAG, "innerConnectXmsService bad info.");
      return;
    }
    if (info.isServiceConnected()) {
      XmsLog.info(TAG, "innerConnectXmsService info is already available.");
      return;
    }
    info.recordConnectStartTime();
    Map<String, Object> params = new HashMap<>();
    params.put("task_type", "xms_service_connect");
    params.put("task_result", "start");
    info.trackEvent(params);
    if (!info.isReady()) {
      info.onConnectError(-101, "XMS service interface is not available.", null);
      return;
    }
    try {
      // Runs the binder request on the timeout pool. A request that throws or takes more than five
      // seconds yields the default null and is reported as -104.
      IXmsService xmsService =
              TimeoutExecutor.callWithDefaultTimeout(() -> requestXmsService(info), null);
      if (xmsService == null) {
        XmsLog.info(TAG, "innerConnectXmsService xmsService is null");
        info.onConnectError(-104, "XMS service is null on xms service connecting.", null);
        return;
      }
      // Stored before bind, so a later disconnect finds and unbinds the service even if bind
      // throws.
      info.setXmsService(xmsService);
      xmsService.bind();
    } catch (Exception ex) {
      XmsLog.error(TAG, "innerConnectXmsService error", ex);
      info.onConnectError(-100,
              "A exception on xms service connecting.\n" + ex.getMessage(), null);
    }
  }

  private synchronized void disconnectService(ConnectionInfo<?> info) {
    if (info == null) {
      XmsLog.info(TAG, "innerDisconnectXmsService info is null.");
      return;
    }
    try {
      IXmsService xmsService = info.getXmsService();
      if (xmsService != null) {
        xmsService.unbind();
        coreServiceHelper.releaseXmsService(xmsService);
        return;
      }
      XmsLog.info(TAG, "innerDisconnectXmsService xmsService is null.");
    } catch (Exception ex) {
      XmsLog.error(TAG, "innerDisconnectXmsService error", ex);
    } finally {
      // This runs on every path, so the entry leaves the map even when unbinding fails. Removed
      // by value: an info that a concurrent disconnect already ended has no connection any more.
      connections.values().remove(info);
      info.disconnect();
    }
  }

  private IXmsService requestXmsService(ConnectionInfo<?> info) throws RemoteException {
    return coreServiceHelper.getXmsService(
            info.getServiceName(), info.needsUserConfirmation(),
            info.getStubClassName(), info.getInterfaceMethodCount(), info.getXmsServiceCallback());
  }

  private void connectInternal(Connection<?> connection) {
    ConnectionInfo<?> info = new ConnectionInfo<>(connection);
    if (coreServiceHelper.isCoreServiceAlive()) {
      // Two attempts for one connection can both be queued before either is stored; the later
      // one is dropped here, so the first info's service is not left bound.
      if (connections.putIfAbsent(connection, info) != null) {
        XmsLog.info(TAG, "connectXmsService duplicate connection");
        return;
      }
      connectService(info);
      return;
    }
    // After a fresh bind the connection is queued again instead of being handled here. That way it
    // passes the duplicate check and takes the live-core path; the info made above is discarded.
    if (coreServiceHelper.bindCoreService()) {
      connectXmsService(connection);
      return;
    }
    // This info was never put in the map, so the error leaves no entry behind.
    info.onConnectError(-102, "Core service binding is failed.", null);
  }

  private void disconnectInternal(Connection<?> connection) {
    ConnectionInfo<?> info = connections.get(connection);
    if (info == null) {
      return;
    }
    disconnectService(info);
  }

  void connectXmsService(Connection<?> connection) {
    if (connection == null) {
      return;
    }
    // Only skips repeats that are already stored; calls made before the first attempt stores its
    // entry still get through and are resolved in connectInternal.
    if (connections.containsKey(connection)) {
      XmsLog.info(TAG, "connectXmsService duplicate connection");
      return;
    }
    workHandler.post(() -> connectInternal(connection));
  }

  void trackEvent(String serviceName, Map<String, Object> trackParams)
          throws RemoteException {
    coreServiceHelper.trackEvent(serviceName, trackParams);
  }

  /**
   * Runs on the caller's thread, not the worker. Each disconnectService removes its own entry, and
   * clear drops anything left before the core is unbound.
   */
  void disconnectAll() {
    for (ConnectionInfo<?> info : connections.values()) {
      if (info == null) {
        continue;
      }
      disconnectService(info);
    }
    connections.clear();
    coreServiceHelper.unbindCoreService();
  }

  void disconnectXmsService(Connection<?> connection) {
    if (connection == null) {
      return;
    }
    workHandler.post(() -> disconnectInternal(connection));
  }

  /**
   * Reads the map directly, so a connection whose connect is still queued reports false.
   */
  boolean isXmsServiceAvailable(Connection<?> connection) {
    ConnectionInfo<?> info = connections.get(connection);
    if (info == null) {
      XmsLog.info(TAG, "isXmsServiceAvailable info is not found");
      return false;
    }
    return info.isServiceConnected();
  }

  /**
   * The instance is created on the first getInstance call, and class initialisation keeps that
   * creation single.
   */
  private static class CoreServiceManagerHolder {

    private static final CoreServiceManager instance = new CoreServiceManager();
  }
}
