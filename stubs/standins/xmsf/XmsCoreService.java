// Stand-in for the XMS core service of the device (package com.xiaomi.xmsf, bound with action
// com.xiaomi.xms.core.BIND_XMS_CORE_SERVICE): hands each client a session with one of its named
// services ("uninstall_relogin", "prefetch"); a session's bind() answers through the client's
// IXmsServiceCallback with the service binder, after install progress when the service's module
// is not installed yet. Everything it hands out looks like a binder of another process, so the
// whole process or one service can die. It keeps the calls and tracking events it received.
package standins.xmsf;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.xiaomi.xms.core.IXmsCore;
import com.xiaomi.xms.core.IXmsService;
import com.xiaomi.xms.core.IXmsServiceCallback;
import com.xiaomi.xms.prefetch.IPrefetchService;
import com.xiaomi.xms.uninstallrelogin.IUninstallRelogin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class XmsCoreService extends IXmsCore.Stub {

    public static final String PACKAGE_NAME = "com.xiaomi.xmsf";
    public static final String ACTION_BIND = "com.xiaomi.xms.core.BIND_XMS_CORE_SERVICE";

    private final ExecutorService binderThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "xmsf-binder");
        thread.setDaemon(true);
        return thread;
    });
    private final UninstallReloginService uninstallRelogin = new UninstallReloginService();
    private final PrefetchService prefetch = new PrefetchService();
    private final Map<String, Binder> services = new HashMap<>();
    private final Map<String, RemoteBinder> running = new ConcurrentHashMap<>();
    private final Set<String> notInstalled = ConcurrentHashMap.newKeySet();
    private final Map<IBinder, Session> sessions = new ConcurrentHashMap<>();
    private final RemoteBinder binder = new RemoteBinder(this, binderThread);
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private final List<Map<?, ?>> trackedEvents = Collections.synchronizedList(new ArrayList<>());

    public XmsCoreService() {
        services.put(IUninstallRelogin.SERVICE_NAME, uninstallRelogin);
        services.put(IPrefetchService.SERVICE_NAME, prefetch);
    }

    /** What bindService hands the client. */
    public IBinder binder() {
        return binder;
    }

    public UninstallReloginService uninstallRelogin() {
        return uninstallRelogin;
    }

    public PrefetchService prefetch() {
        return prefetch;
    }

    /** The named service's module is installed on its first bind, with progress reported. */
    public void uninstallModule(String serviceName) {
        notInstalled.add(serviceName);
    }

    /** The named service dies; a later session gets a fresh binder of it. */
    public void killService(String serviceName) {
        RemoteBinder service = running.remove(serviceName);
        if (service != null) service.kill();
    }

    /** The whole xmsf process dies. */
    public void kill() {
        for (String name : new ArrayList<>(running.keySet())) killService(name);
        for (IBinder session : sessions.keySet()) ((RemoteBinder) session).kill();
        sessions.clear();
        binder.kill();
        // Queued death notices still run.
        binderThread.shutdown();
    }

    /** Calls received, in order: "getXmsService <service> <package>", "bind <service>", ... */
    public BlockingQueue<String> calls() {
        return calls;
    }

    public List<Map<?, ?>> trackedEvents() {
        synchronized (trackedEvents) {
            return new ArrayList<>(trackedEvents);
        }
    }

    @Override
    public IXmsService getXmsService(Bundle request, IXmsServiceCallback callback) {
        String serviceName = request == null ? null : request.getString("service_name");
        String packageName = request == null ? null : request.getString("package_name");
        calls.add("getXmsService " + serviceName + " " + packageName);
        if (!services.containsKey(serviceName) || callback == null) {
            return null;
        }
        RemoteBinder sessionBinder = new RemoteBinder(new Session(serviceName, packageName, callback), binderThread);
        sessions.put(sessionBinder, (Session) sessionBinder.target());
        return IXmsService.Stub.asInterface(sessionBinder);
    }

    @Override
    public void releaseXmsService(IXmsService service) {
        Session session = service == null ? null : sessions.remove(service.asBinder());
        calls.add("releaseXmsService " + (session == null ? null : session.serviceName));
    }

    @Override
    public void trackEvent(String serviceName, String packageName, Map params) {
        Map<Object, Object> event = new HashMap<>(params);
        event.put("service_name", serviceName);
        event.put("package_name", packageName);
        trackedEvents.add(event);
    }

    private IBinder runningService(String serviceName) {
        return running.computeIfAbsent(serviceName, name -> new RemoteBinder(services.get(name), binderThread));
    }

    private class Session extends IXmsService.Stub {
        private final String serviceName;
        private final String packageName;
        private final IXmsServiceCallback callback;

        Session(String serviceName, String packageName, IXmsServiceCallback callback) {
            this.serviceName = serviceName;
            this.packageName = packageName;
            this.callback = callback;
        }

        @Override
        public void bind() {
            calls.add("bind " + serviceName);
            binderThread.execute(() -> {
                if (notInstalled.contains(serviceName)) {
                    update(progress(0.5f));
                    update(progress(1f));
                    notInstalled.remove(serviceName);
                }
                Bundle state = new Bundle();
                state.putInt("state_code", 1);
                state.putBinder("binder", runningService(serviceName));
                update(state);
            });
        }

        @Override
        public void unbind() {
            calls.add("unbind " + serviceName);
        }

        @Override
        public void trackEvent(Map params) {
            XmsCoreService.this.trackEvent(serviceName, packageName, params);
        }

        @Override
        public boolean handleMethodException(Bundle bundle) {
            calls.add("handleMethodException " + serviceName + " " + bundle.getString("method"));
            // The core cannot repair a failed call of the client.
            return false;
        }

        private Bundle progress(float progress) {
            Bundle state = new Bundle();
            state.putInt("state_code", 2);
            state.putFloat("progress", progress);
            return state;
        }

        private void update(Bundle state) {
            try {
                callback.onStateUpdate(state);
            } catch (RemoteException e) {
                calls.add("client gone " + serviceName);
            }
        }
    }
}
