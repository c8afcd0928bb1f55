/*
 * Tracks one Connection's link to the XMS service. At construction it resolves the AIDL interface,
 * service name, asInterface method and transaction count through AidlClassUtils, and reads the
 * Connection's hint bits once. The nested ServiceCallbackStub receives state bundles from the
 * service and routes them to onConnectSuccess, onConnectError or onConnectProgress. These report
 * an analytics event, drive the progress notification and market dialog, then call the Connection.
 * On success the raw binder is linked for death notification and wrapped through ObjectProxy with
 * a BinderCallHandler, so each interface call is timed and reported and its failures can be passed
 * to the service. disconnect clears the binder link, the service and the Connection, after which
 * callbacks no longer reach the caller.
 */
package com.xiaomi.xms.base;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.xiaomi.xms.core.IXmsService;
import com.xiaomi.xms.core.IXmsServiceCallback;
import com.xiaomi.xms.core.StateUpdateInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConnectionInfo<T extends IInterface> {

    private static final String TAG = "ConnectionInfo";

    /**
     * These are null, or -1 for the count, when the Connection carries no recognizable AIDL
     * interface; isReady reports that case.
     */
    private final Class<T> iInterfaceClass;
    private final String serviceName;
    private final Method asInterfaceMethod;
    private final int interfaceMethodCount;

    private final IXmsServiceCallback xmsServiceCallback;
    private final IBinder.DeathRecipient deathRecipient;

    private final boolean needShowProgressNotification;
    private final boolean needUserConfirmationDialog;
    private final boolean needShowJumpMarkDialog;

    /**
     * Not final because disconnect sets it to null; each callback path copies it into a local and
     * checks for null before using it.
     */
    private Connection<T> connection;
    /**
     * Stays 0 unless progress hints are on; in that case it is this object's hashCode, so each
     * ConnectionInfo gets its own notification.
     */
    private int progressNotificationId;

    /**
     * Volatile because binder callback threads and disconnect write these fields while other
     * threads read them.
     */
    private volatile IXmsService xmsService;
    private volatile IBinder sourceBinder;
    private volatile boolean isConnected;
    private volatile long startConnectTime;

    ConnectionInfo(Connection<T> connection) {
        this.connection = connection;
        iInterfaceClass = AidlClassUtils.getServiceInterface(connection);
        serviceName = AidlClassUtils.getServiceName(iInterfaceClass);
        asInterfaceMethod = AidlClassUtils.getAsInterfaceMethod(iInterfaceClass);
        interfaceMethodCount = AidlClassUtils.getTransactionCount(iInterfaceClass);

        xmsServiceCallback = new ServiceCallbackStub<>(this);
        // The method reference is created once, so unlinkToDeath in disconnect receives the same
        // recipient instance that linkToDeath registered.
        deathRecipient = this::onBinderDied;

        needShowProgressNotification = connection.needShowHint(Connection.HINT_FLAG_PROGRESS);
        needShowJumpMarkDialog = connection.needShowHint(Connection.HINT_FLAG_JUMP_MARKET);
        needUserConfirmationDialog = connection.needShowHint(Connection.HINT_FLAG_USER_CONFIRMATION);
        if (needShowProgressNotification) {
            progressNotificationId = this.hashCode();
        }
    }

    void onConnectSuccess(T service) {
        XmsLog.info(TAG, "onConnectSuccess object: " + this);
        isConnected = true;

        Map<String, Object> params = new HashMap<>();
        params.put("task_type", "xms_service_connect");
        params.put("task_result", "success");
        // Clamped at zero in case the clock moved backward. If recordConnectStartTime was never
        // called, startConnectTime is 0 and the value equals the current epoch milliseconds.
        params.put("connect_duration", Math.max(0, System.currentTimeMillis() - startConnectTime));
        trackEvent(params);

        // Copied into a local so a concurrent disconnect that nulls the field can't cause a null
        // dereference between the check and the call.
        Connection<T> connection = this.connection;
        if (connection != null) {
            connection.success(service);
        }
    }

    void onConnectError(int errorCode, String errorMessage, Bundle extras) {
        XmsLog.info(TAG, "onConnectError object:"
                + this
                + ", errorCode: " + errorCode
                + ", errorMessage: " + errorMessage);

        Map<String, Object> params = new HashMap<>();
        params.put("task_type", "xms_service_connect");
        params.put("task_result", "error");
        params.put("error_code", errorCode);
        params.put("error_message", errorMessage);

        if (extras != null) {
            // Bundle.getInt returns 0 for a missing key, so extras without install details report
            // zeros.
            int installStatus = extras.getInt("status");
            int originCode = extras.getInt("origin_code");
            int installErrorCode = extras.getInt("error_code");
            params.put("install_status", installStatus);
            params.put("install_origin_code", originCode);
            params.put("install_error_code", installErrorCode);
        }
        trackEvent(params);

        if (needShowProgressNotification) {
            // The progress notification is removed on any error so it doesn't stay on screen after
            // the attempt ends.
            ProgressNotification.getInstance().cancel(progressNotificationId);
        }

        // Runs before the caller's error callback, so extras (created when null) already carries
        // the market PendingIntent when error receives it.
        extras = showJumpMarketDialog(errorCode, extras);

        Connection<T> connection = this.connection;
        if (connection != null) {
            connection.error(errorCode, errorMessage, extras);
        }
    }

    void onConnectProgress(float progress) {
        XmsLog.info(TAG, "onConnectProgress object: " + this);

        if (needShowProgressNotification) {
            ProgressNotification.getInstance().show(progressNotificationId, progress);
        }

        Connection<T> connection = this.connection;
        if (connection != null) {
            connection.setProgress(progress);
        }
    }

    /**
     * Only error codes -102 and -108 get a market link; for any other code, extras is returned
     * unchanged and may still be null.
     */
    private Bundle showJumpMarketDialog(int errorCode, Bundle extras) {
        if (errorCode == -102 || errorCode == -108) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(MarketUris.MARKET_URI);
            // Request code 0 and an equal intent every time, so repeated errors match the same
            // PendingIntent rather than creating distinct ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(XmsBase.getAppContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            if (extras == null) extras = new Bundle();
            extras.putParcelable(Connection.KEY_PENDING_INTENT_JUMP_MARKET, pendingIntent);

            // The PendingIntent is added to extras regardless of hints; only the dialog depends on
            // the jump-market hint.
            if (needShowJumpMarkDialog) {
                TemporaryInvisibleActivity.start(XmsBase.getAppContext(), pendingIntent);
            }
        }
        return extras;
    }

    /**
     * Reported as error -106 with no extras, so no market link is attached.
     */
    private void onBinderDied() {
        XmsLog.info(TAG, "deathRecipient binderDied");
        onConnectError(-106, "XMS Service binder is died.", null);
    }

    /**
     * Unlinking before sourceBinder is cleared stops the death recipient from reporting an error
     * for a connection the caller already closed. A failure there is logged, and the rest of the
     * cleanup still runs.
     */
    void disconnect() {
        XmsLog.info(TAG, "disconnect object: " + this);
        isConnected = false;
        try {
            if (sourceBinder != null) {
                sourceBinder.unlinkToDeath(deathRecipient, 0);
                sourceBinder = null;
            }
        } catch (Exception e) {
            XmsLog.error(TAG, "disconnect error", e);
        }

        xmsService = null;
        connection = null;
    }

    void trackEvent(Map<String, Object> event) {
        if (event == null) {
            XmsLog.info(TAG, "track params is null.");
            return;
        }

        // Sends the event straight to the bound service when one is set, and otherwise falls back
        // to CoreServiceManager keyed by serviceName. Exceptions from either path are logged,
        // never thrown.
        try {
            if (xmsService != null) {
                xmsService.trackEvent(event);
            } else {
                CoreServiceManager.getInstance().trackEvent(serviceName, event);
            }
        } catch (Exception e) {
            XmsLog.error(TAG, "track error", e);
        }
    }

    void setXmsService(IXmsService xmsService) {
        this.xmsService = xmsService;
    }

    Connection<T> getConnection() {
        return connection;
    }

    String getStubClassName() {
        return iInterfaceClass.getName() + "$Stub";
    }

    String getServiceName() {
        return serviceName;
    }

    int getInterfaceMethodCount() {
        return interfaceMethodCount;
    }

    IXmsService getXmsService() {
        return xmsService;
    }

    IXmsServiceCallback getXmsServiceCallback() {
        return xmsServiceCallback;
    }

    /**
     * True only if every layer is live: the connected flag, the Connection's proxy binder, an XMS
     * service reference, and the raw source binder, which must both be alive and answer ping.
     */
    boolean isServiceConnected() {
        if (!isConnected) return false;

        Connection<T> connection = this.connection;
        IBinder sourceBinder = this.sourceBinder;
        return connection != null
                && connection.isServiceAvailable()
                && xmsService != null
                && sourceBinder != null
                && sourceBinder.isBinderAlive()
                && sourceBinder.pingBinder();
    }

    /**
     * False when reflection found no SERVICE_NAME or no asInterface for the Connection's type
     * argument.
     */
    boolean isReady() {
        return serviceName != null && asInterfaceMethod != null;
    }

    boolean needsUserConfirmation() {
        return needUserConfirmationDialog;
    }

    void recordConnectStartTime() {
        startConnectTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "ConnectionInfo{" +
                "iInterfaceClass=" + iInterfaceClass +
                ", serviceName='" + serviceName + '\'' +
                ", asInterface=" + asInterfaceMethod +
                ", interfaceMethodCount=" + interfaceMethodCount +
                ", xmsServiceCallback=" + xmsServiceCallback +
                ", deathRecipient=" + deathRecipient +
                ", needShowProgressNotification=" + needShowProgressNotification +
                ", needUserConfirmationDialog=" + needUserConfirmationDialog +
                ", needShowJumpMarkDialog=" + needShowJumpMarkDialog +
                ", connection=" + connection +
                ", progressNotificationId=" + progressNotificationId +
                ", xmsService=" + xmsService +
                ", sourceBinder=" + sourceBinder +
                ", isConnected=" + isConnected +
                ", startConnectTime=" + startConnectTime +
                '}';
    }

    /**
     * Static nested, so it reaches its ConnectionInfo only through the field.
     */
    private static class ServiceCallbackStub<T extends IInterface> extends IXmsServiceCallback.Stub {

        private final ConnectionInfo<T> connectionInfo;

        private ServiceCallbackStub(ConnectionInfo<T> connectionInfo) {
            this.connectionInfo = connectionInfo;
        }

        @Override
        public void onStateUpdate(Bundle bundle) {
            // Null bundles are ignored; state codes other than 0 to 3 fall through the switch with
            // only the log line.
            if (bundle == null) return;

            StateUpdateInfo stateInfo = new StateUpdateInfo(bundle);
            int stateCode = stateInfo.getStateCode();
            XmsLog.info(TAG, "onStateUpdate stateCode: " + stateCode);

            switch (stateCode) {
                case 1:
                    onSuccess(stateInfo.getBinder());
                    break;
                case 0:
                    onError(stateInfo.getErrorCode(), stateInfo.getErrorMessage(), stateInfo.getExtras());
                    break;
                case 2:
                    onProgress(stateInfo.getProgress());
                    break;
                case 3:
                    onUserConfirmationIntent(stateInfo.getIntent());
                    break;
            }
        }

        private T createProxy(IBinder binder) throws RemoteException, IllegalAccessException, InvocationTargetException {
            if (binder == null) return null;

            // The binder is stored and linked before the proxy is built, so a death after this
            // point reaches onBinderDied. linkToDeath throws RemoteException for an already dead
            // binder, and onSuccess turns that into error -100.
            connectionInfo.sourceBinder = binder;
            connectionInfo.sourceBinder.linkToDeath(connectionInfo.deathRecipient, 0);
            // asInterface turns the raw binder into the AIDL interface, and the result is wrapped
            // so its calls pass through BinderCallHandler.
            return (T) ObjectProxy.createProxy(connectionInfo.asInterfaceMethod.invoke(null, connectionInfo.sourceBinder),
                    new BinderCallHandler(connectionInfo));
        }

        private void onSuccess(IBinder binder) {
            try {
                T target = createProxy(binder);
                // A null binder yields a null proxy and is reported as error -105 rather than as a
                // success.
                if (target == null) {
                    connectionInfo.onConnectError(-105, "Proxy of xms service binder is null.", null);
                    return;
                }

                connectionInfo.onConnectSuccess(target);
            } catch (Exception e) {
                XmsLog.error(TAG, "onSuccess error", e);
                connectionInfo.onConnectError(-100,
                        "A exception on xms service callback onSuccess.\n" + e.getMessage(), null);
            }
        }

        private void onProgress(float progress) {
            connectionInfo.onConnectProgress(progress);
        }

        private void onError(int errorCode, String errorMessage, Bundle extras) {
            connectionInfo.onConnectError(errorCode, errorMessage, extras);
        }

        /**
         * The PendingIntent supplied by the service is sent directly; a missing intent and a
         * failed send both end in error -107.
         */
        private void onUserConfirmationIntent(PendingIntent intent) {
            if (intent == null) {
                connectionInfo.onConnectError(-107, "Showing user confirmation dialog is failed.", null);
                return;
            }

            try {
                intent.send();
            } catch (Exception e) {
                XmsLog.error(TAG, "onUserConfirmationIntent intent send error", e);
                connectionInfo.onConnectError(-107,
                        "A exception on sending intent.\n" + e.getMessage(), null);
            }
        }
    }

    private static class BinderCallHandler implements ObjectProxy.InvocationInterceptor {

        /**
         * Calls to these Object and IInterface methods reach the target without timing or event
         * tracking.
         */
        private static final Set<String> IGNORED_METHODS = new HashSet<>(Arrays.asList("equals", "hashCode", "toString", "asBinder"));
        private final ConnectionInfo<?> connectionInfo;
        /**
         * Set by beforeInvoke and read by afterInvoke to compute the call duration.
         */
        private long callStartTime;

        BinderCallHandler(ConnectionInfo<?> connectionInfo) {
            this.connectionInfo = connectionInfo;
            // Runs for each proxy created, but setDefaultImpl only runs when the stub has no
            // default yet.
            ensureDefaultImpl(connectionInfo.iInterfaceClass);
        }

        @Override
        public boolean shouldIntercept(Object sourceObject, Object proxy, Method method, Object[] args) {
            return !IGNORED_METHODS.contains(method.getName());
        }

        @Override
        public void beforeInvoke(Object sourceObject, Object proxy, Method method, Object[] args) {
            callStartTime = System.currentTimeMillis();
        }

        @Override
        public Object afterInvoke(Object sourceObject, Object proxy, Method method, Object[] args, Object result) {
            XmsLog.info(TAG, "binder call invoke success"
                    + " source: " + sourceObject
                    + ", method: " + method
                    + ", args: " + Arrays.toString(args)
                    + ", result: " + result
                    + ", serviceName: " + connectionInfo.serviceName);

            // Interface-typed results, such as a sub-service returned by a call, are wrapped with
            // this same handler so their calls are tracked too; other results pass through
            // unchanged.
            Object proxyResult = tryCreateResultProxy(result);
            result = proxyResult != null ? proxyResult : result;

            Map<String, Object> params = new HashMap<>();
            params.put("task_type", "xms_service_interface_method_call");
            params.put("task_result", "success");
            params.put("interface_method", method.toString());
            params.put("method_call_duration", Math.max(0, System.currentTimeMillis() - callStartTime));
            connectionInfo.trackEvent(params);

            return result;
        }

        @Override
        public boolean onInvokeError(Exception e, Object sourceObject, Object proxy, Method method, Object[] args) {
            XmsLog.warn(TAG, "binder call exception", e);
            boolean isHandled = false;

            // The failure goes to the service only when one is bound. handleMethodException runs
            // under TimeoutExecutor's default timeout, with false as the fallback, and the
            // resulting flag is returned to ObjectProxy.
            if (connectionInfo.xmsService != null) {
                String realMethod = method != null ? method.toString() : "";
                String realArgs = Arrays.toString(args);
                Bundle bundle = new Bundle();
                bundle.putString("method", realMethod);
                bundle.putString("args", realArgs);
                bundle.putSerializable("exception", e);
                isHandled = TimeoutExecutor.callWithDefaultTimeout(() -> callHandleMethodException(bundle), false);
            }

            // For an InvocationTargetException, the wrapped cause is reported instead of the
            // wrapper.
            String exceptionString = e instanceof InvocationTargetException ? "InvocationTargetException: " + e.getCause() : String.valueOf(e);

            Map<String, Object> params = new HashMap<>();
            params.put("task_type", "xms_service_interface_method_call");
            params.put("task_result", "error");
            params.put("error_message", exceptionString);
            params.put("method_call_exception_handled", isHandled);
            connectionInfo.trackEvent(params);

            return isHandled;
        }

        private Boolean callHandleMethodException(Bundle bundle) throws RemoteException {
            return connectionInfo.xmsService.handleMethodException(bundle);
        }

        /**
         * Returns the original result when it isn't an IInterface or when wrapping it throws.
         */
        private Object tryCreateResultProxy(Object result) {
            try {
                if (result instanceof IInterface) {
                    return ObjectProxy.createProxy((IInterface) result, this);
                }
            } catch (Exception e) {
                XmsLog.warn(TAG, "tryCreateResultProxy error", e);
            }

            return result;
        }

        private void ensureDefaultImpl(Class<?> serviceInterfaceClass) {
            // 未设置默认实现时，设置一个调用即抛出RemoteException的默认实现
            Object defaultImplement = AidlClassUtils.getDefaultImpl(serviceInterfaceClass);
            // The stub's default implementation is static, so this check-and-set applies to every
            // user of the interface in the process.
            if (defaultImplement == null) {
                defaultImplement = AidlClassUtils.newInstanceDefault(serviceInterfaceClass);
                AidlClassUtils.setDefaultImpl(serviceInterfaceClass, ObjectProxy.createProxy(defaultImplement, new TransactionErrorHandler()));
            }
        }

        /**
         * Throws from beforeInvoke on every call, so the $Default instance's own method bodies
         * never run.
         */
        private static class TransactionErrorHandler implements ObjectProxy.InvocationInterceptor {

            @Override
            public void beforeInvoke(Object sourceObject, Object proxy, Method method, Object[] args) {
                XmsLog.info(TAG, "TransactionError"
                        + " source: " + sourceObject
                        + ", method: " + method
                        + ", args: " + Arrays.toString(args));
                // sneakyThrow always throws, so the outer throw is never reached and only marks
                // the line as ending abruptly. The checked InvocationTargetException, wrapping a
                // RemoteException, escapes a method that declares no checked exceptions.
                throw sneakyThrow(new InvocationTargetException(new RemoteException("Transaction code was not understood.")));
            }

            // 不声明受检异常而直接抛出
            @SuppressWarnings("unchecked")
            private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
                // The cast to E is unchecked and erased at run time, so the original Throwable is
                // thrown unchanged.
                throw (E) throwable;
            }
        }
    }
}
