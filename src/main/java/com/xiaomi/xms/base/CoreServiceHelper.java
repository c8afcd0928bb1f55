/*
 * Binds to a fixed core service package, holds the core interface it returns, and forwards service
 * requests, releases and tracking events to it. bindCoreService must succeed before getXmsService
 * returns anything. It blocks its caller for up to five seconds on a latch that the connection
 * callbacks count down. The core interface and the connection are shared volatile fields that
 * unbindCoreService clears together. A binder death notice goes to the subclass hook onBinderDied.
 */
package com.xiaomi.xms.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.xms.core.IXmsCore;
import com.xiaomi.xms.core.IXmsService;
import com.xiaomi.xms.core.IXmsServiceCallback;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class CoreServiceHelper {

  private final Intent bindIntent;
  private final IBinder.DeathRecipient deathRecipient;
  private final String packageName;

  /**
   * Set in onServiceConnected and cleared by onServiceDisconnected or unbindCoreService; null
   * means no usable core is held.
   */
  private volatile IXmsCore xmsCore;
  private volatile ServiceConnection serviceConnection;

  public CoreServiceHelper() {
    bindIntent = new Intent("com.xiaomi.xms.core.BIND_XMS_CORE_SERVICE");
    bindIntent.setPackage("com.xiaomi.xmsf");
    // A single recipient instance is kept so unbindCoreService can unlink exactly the object that
    // linkToDeath registered.
    deathRecipient = this::onBinderDied;
    // Reads the application context at construction, so XmsBase must already hold it before any
    // helper is created.
    packageName = XmsBase.getAppContext().getPackageName();
  }

  public IXmsService getXmsService(
          String serviceName, boolean needsUserConfirmation,
          String proxyInterfaceName, int interfaceMethodCount, IXmsServiceCallback xmsServiceCallback)
          throws RemoteException {
    // Returns null without trying to bind when no core interface is held, so callers must bind
    // first. Read once, since onServiceDisconnected may clear the field after the check.
    IXmsCore xmsCore = this.xmsCore;
    if (xmsCore == null) {
      return null;
    }
    Bundle bundle = new Bundle();
    bundle.putString("service_name", serviceName);
    bundle.putString("package_name", packageName);
    bundle.putBoolean("need_show_user_confirmation_dialog", needsUserConfirmation);
    bundle.putString("interface_class_name", proxyInterfaceName);
    bundle.putInt("interface_transaction_count", interfaceMethodCount);
    return xmsCore.getXmsService(bundle, xmsServiceCallback);
  }

  /**
   * Does nothing when no core interface is held.
   */
  public void releaseXmsService(IXmsService service)
          throws RemoteException {
    IXmsCore xmsCore = this.xmsCore;
    if (xmsCore == null) {
      return;
    }
    xmsCore.releaseXmsService(service);
  }

  public void trackEvent(String serviceName, Map<String, Object> trackParams)
          throws RemoteException {
    // Bad input is only logged. Valid input is forwarded, or dropped without a log when no core is
    // held.
    String reason;
    if (TextUtils.isEmpty(serviceName)) {
      reason = "service name is empty.";
    } else if (trackParams == null) {
      reason = "track params is null.";
    } else {
      IXmsCore xmsCore = this.xmsCore;
      if (xmsCore != null) {
        xmsCore.trackEvent(serviceName, packageName, trackParams);
      }
      return;
    }
    XmsLog.info("CoreServiceHelper", reason);
  }

  /**
   * Synchronized so only one bind runs at a time. If the held binder answers a ping, it returns
   * true at once. Otherwise it drops any stale connection, binds again and waits. It returns
   * false, with everything unbound, when bindService refuses, the wait passes 5000 ms, or the
   * callbacks ended without a core.
   */
  public synchronized boolean bindCoreService() {
    XmsLog.info("CoreServiceHelper", "bindCoreService");
    if (isCoreServiceAlive()) {
      return true;
    }
    unbindCoreService();
    // Counted down by whichever callback ends the attempt: connected, binding died, or null
    // binding.
    final CountDownLatch latch = new CountDownLatch(1);
    serviceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        XmsLog.info("CoreServiceHelper", "onServiceConnected name: " + name + ", service: " + service);
        CoreServiceHelper.this.xmsCore = IXmsCore.Stub.asInterface(service);
        if (CoreServiceHelper.this.xmsCore == null) {
          // Counted down before unbinding: the waiting caller holds the lock that
          // unbindCoreService takes.
          latch.countDown();
          unbindCoreService();
        } else {
          try {
            // Lets a core process death reach onBinderDied; if linking fails, the error is only
            // logged and the connection is kept.
            service.linkToDeath(deathRecipient, 0);
          } catch (Exception ex) {
            XmsLog.error("CoreServiceHelper", "linkToDeath exception", ex);
          }
        }
        latch.countDown();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        XmsLog.info("CoreServiceHelper", "onServiceDisconnected name: " + name);
        // Only the interface is cleared; the connection stays registered, so isCoreServiceAlive
        // reports false and the next bind unbinds it first.
        CoreServiceHelper.this.xmsCore = null;
      }

      @Override
      public void onBindingDied(ComponentName name) {
        latch.countDown();
        unbindCoreService();
      }

      @Override
      public void onNullBinding(ComponentName name) {
        latch.countDown();
        unbindCoreService();
      }
    };
    boolean result = false;
    try {
      if (!XmsBase.getAppContext().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
        unbindCoreService();
        return false;
      }
      // false when 5000 ms pass without any callback counting down.
      result = latch.await(5000, TimeUnit.MILLISECONDS);
    } catch (Exception ex) {
      XmsLog.error("CoreServiceHelper", "bind exception", ex);
    }
    if (!result || xmsCore == null) {
      unbindCoreService();
      return false;
    }
    return true;
  }

  boolean isCoreServiceAlive() {
    // Read once, since onServiceDisconnected may clear the field after the check.
    IXmsCore xmsCore = this.xmsCore;
    if (serviceConnection == null || xmsCore == null) {
      return false;
    }
    IBinder binder = xmsCore.asBinder();
    if (binder == null) {
      return false;
    }
    // pingBinder also needs the remote side to answer, so a binder that still looks alive but does
    // not respond counts as dead.
    return binder.isBinderAlive() && binder.pingBinder();
  }

  abstract void onBinderDied();

  synchronized void unbindCoreService() {
    if (serviceConnection == null) {
      return;
    }
    try {
      XmsBase.getAppContext().unbindService(serviceConnection);
      // If unbindService throws, the unlink is skipped, but both fields are still reset below.
      if (xmsCore != null) {
        xmsCore.asBinder().unlinkToDeath(deathRecipient, 0);
      }
    } catch (Exception ex) {
      XmsLog.error("CoreServiceHelper", "unbind exception", ex);
    }
    serviceConnection = null;
    xmsCore = null;
  }
}
