/*
 * Exercises the XmsBase connection lifecycle under Robolectric against the core service that
 * XmsfDevice installs. The cases are connecting with and without the core, using and releasing the
 * returned uninstall-relogin service, a service that dies, a core that answers a null binder, and
 * the progress and market hints. Relogin records what each connection is handed, and its next()
 * runs the main looper until a callback has queued something. setUp shuts the device down before
 * XmsBase.init, and tearDown releases and shuts down, so every test starts with no core installed.
 */
package com.xiaomi.xms.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.uninstallreloginsdk.Constants;
import com.xiaomi.uninstallreloginsdk.R;
import com.xiaomi.xms.uninstallrelogin.IResultCallback;
import com.xiaomi.xms.uninstallrelogin.IUninstallRelogin;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.xmsf.XmsCoreService;
import standins.xmsf.XmsfDevice;

@RunWith(RobolectricTestRunner.class)
public class XmsBaseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private XmsCoreService core;

    /** A caller of the public API: what it is handed lands in results. */
    static class Relogin extends Connection<IUninstallRelogin> {
        /**
         * Holds the service on success or the Integer error code on failure, in arrival order, so
         * one connection can report a success and then an error.
         */
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        final List<Float> progress = new CopyOnWriteArrayList<>();
        /**
         * Set by onError and read by the test once next() has returned the matching error code.
         */
        volatile Bundle extras;

        @Override
        public void onSuccess(IUninstallRelogin service) {
            results.add(service);
        }

        @Override
        public void onError(int errorCode, String errorMessage, Bundle extras) {
            this.extras = extras;
            results.add(errorCode);
        }

        @Override
        public void onProgress(float progress) {
            this.progress.add(progress);
        }

        /**
         * Runs the main looper until a success or error has been queued, then returns the oldest
         * entry.
         */
        Object next() {
            XmsfDevice.runMainLooperUntil(() -> !results.isEmpty());
            return results.poll();
        }
    }

    @Before
    public void setUp() {
        // Clears any device left by an earlier test in this JVM before init, so the first connect
        // here sees no core.
        XmsfDevice.shutDown();
        XmsBase.init(app);
    }

    @After
    public void tearDown() {
        XmsBase.release();
        XmsfDevice.shutDown();
    }

    @Test
    public void connectUseDisconnectAvailabilityAndErrorCodes() throws Exception {
        // No core service on the host: -102, with the market intent and no dialog (no hint).
        Relogin orphan = new Relogin();
        XmsBase.connect(orphan);
        assertEquals(-102, orphan.next());
        PendingIntent market = orphan.extras.getParcelable(Connection.KEY_PENDING_INTENT_JUMP_MARKET);
        // Even without a hint flag, the error extras carry a PendingIntent whose saved intent
        // points at the market URI.
        assertEquals(MarketUris.MARKET_URI, shadowOf(market).getSavedIntent().getData());
        assertFalse(XmsBase.isAvailable(orphan));
        // No activity may be started, because the market is only opened when HINT_FLAG_JUMP_MARKET
        // is set.
        assertNull(shadowOf(app).getNextStartedActivity());

        core = XmsfDevice.install(app);
        Relogin connection = new Relogin();
        XmsBase.connect(connection);
        IUninstallRelogin service = (IUninstallRelogin) connection.next();
        assertTrue(XmsBase.isAvailable(connection));
        // The core records a tracking event for the connect, with task_type xms_service_connect
        // and task_result success.
        assertTrue(core.trackedEvents().stream().anyMatch(e -> "xms_service_connect".equals(e.get("task_type"))
                && "success".equals(e.get("task_result"))));
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        service.setData(app.getPackageName(), "token-1", new IResultCallback.Stub() {
            @Override
            public void onResult(int resultCode, Bundle result) {
                codes.add(resultCode);
            }
        });
        // Polled without waiting, so the core answers setData through the callback before the call
        // returns.
        assertEquals(Constants.ResultCallbackCode.SUCCESS, (int) codes.poll());
        assertEquals("token-1", core.uninstallRelogin().savedData(app.getPackageName()));

        XmsBase.disconnect(connection);
        // Each poll drops one recorded call, so the looper keeps running until the release call
        // for this service comes off the queue.
        XmsfDevice.runMainLooperUntil(() -> "releaseXmsService uninstall_relogin".equals(core.calls().poll()));
        assertFalse(XmsBase.isAvailable(connection));

        // A service that dies: -106.
        Relogin second = new Relogin();
        XmsBase.connect(second);
        assertTrue(second.next() instanceof IUninstallRelogin);
        // Killing the service after a successful connect must reach the same connection as a
        // second callback, this time an error.
        core.killService("uninstall_relogin");
        assertEquals(-106, second.next());
        assertFalse(XmsBase.isAvailable(second));
    }

    @Test
    public void coreAnsweringANullBindingFailsWithoutStallingTheMainThread() {
        // The host binds the core's action but the service answers no binder: the bind callback
        // on the main thread must not wait out the worker's 5 s bind timeout.
        Intent bind = new Intent(XmsCoreService.ACTION_BIND).setPackage(XmsCoreService.PACKAGE_NAME);
        // Binds the core's action to a component whose service is null, so the bind completes with
        // no binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(XmsCoreService.PACKAGE_NAME, XmsCoreService.class.getName()), null);
        Relogin connection = new Relogin();
        long start = System.nanoTime();
        XmsBase.connect(connection);
        assertEquals(-102, connection.next());
        // Four seconds stays under the five second bind timeout named above, so a wait on that
        // timeout fails this check.
        assertTrue(System.nanoTime() - start < 4_000_000_000L);
        assertFalse(XmsBase.isAvailable(connection));
    }

    @Test
    public void hintFlagsShowProgressNotificationAndMarketDialog() {
        core = XmsfDevice.install(app);
        // Removes the module so that connecting has to install it first, which is what produces
        // progress.
        core.uninstallModule("uninstall_relogin");
        Relogin installing = new Relogin();
        installing.setHintFlag(Connection.HINT_FLAG_PROGRESS);
        XmsBase.connect(installing);
        assertTrue(installing.next() instanceof IUninstallRelogin);
        // With HINT_FLAG_PROGRESS, the connection sees progress 0.5 and then 1 before the service
        // is handed over.
        assertEquals(List.of(0.5f, 1f), installing.progress);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.progress_notification_name),
                shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.progress_notification_downloaded),
                shown.extras.getString(Notification.EXTRA_TEXT));

        // Makes the core's bind action fail. The release that follows drops the connection already
        // made, so the next connect has to bind again.
        shadowOf(app).declareActionUnbindable(XmsCoreService.ACTION_BIND);
        XmsBase.release();
        Relogin missing = new Relogin();
        missing.setHintFlag(Connection.HINT_FLAG_JUMP_MARKET);
        XmsBase.connect(missing);
        // With HINT_FLAG_JUMP_MARKET, the same -102 error also starts an activity, which is read
        // next.
        assertEquals(-102, missing.next());
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<TemporaryInvisibleActivity> host =
                Robolectric.buildActivity(TemporaryInvisibleActivity.class, started).setup();
        // The dialog appears only after the looper has advanced by some time, not on the first
        // idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.jump_market_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MarketUris.MARKET_URI, shadowOf(app).getNextStartedActivity().getData());
        // The positive button opens the market URI and finishes the host activity.
        assertTrue(host.get().isFinishing());
    }
}
