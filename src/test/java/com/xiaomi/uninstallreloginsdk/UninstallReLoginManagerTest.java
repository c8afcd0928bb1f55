/*
 * Runs the uninstall-relogin manager singleton against a core service installed with XmsfDevice
 * under Robolectric. Before init, a query fails at once and support is reported as false. After
 * init and install, a token is set, read back, deleted and then reported missing. Every result
 * goes through one callback that queues its code and bundle, and next() runs the main looper until
 * one is queued.
 */
package com.xiaomi.uninstallreloginsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.xiaomi.xms.base.XmsBase;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.xmsf.UninstallReloginService;
import standins.xmsf.XmsCoreService;
import standins.xmsf.XmsfDevice;

@RunWith(RobolectricTestRunner.class)
public class UninstallReLoginManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UninstallReLoginManager manager = UninstallReLoginManager.INSTANCE;
    /**
     * Each entry is a two-element array, result code first and bundle second, in the order the
     * callback fired.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final Function2<Integer, Bundle, Unit> callback = (code, bundle) -> {
        results.add(new Object[] {code, bundle});
        return Unit.INSTANCE;
    };
    private XmsCoreService core;

    @After
    public void tearDown() {
        // Without a context (a failure before init) the client cannot even be created.
        if (XmsBase.getAppContext() != null) XmsBase.release();
        XmsfDevice.shutDown();
    }

    /**
     * Blocks by running the main looper until the callback has queued a result, then takes the
     * oldest one.
     */
    private Object[] next() {
        XmsfDevice.runMainLooperUntil(() -> !results.isEmpty());
        return results.poll();
    }

    @Test
    public void loginTokenIsSetQueriedAndDeletedThroughTheDeviceService() throws Exception {
        // init is once per process, and another test of this JVM may have run it.
        Field isInit = UninstallReLoginManager.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        // Clears the static flag so the manager behaves as if init had never run in this process.
        isInit.setBoolean(null, false);
        manager.queryData(app, callback);
        // Polled straight from the queue without running the looper, so this check needs queryData
        // to call back before it returns when the manager is not initialised.
        assertEquals(Constants.ResultCallbackCode.FAIL_UNKNOWN, results.poll()[0]);
        assertFalse(manager.isSupportUninstallReLogin(app));

        manager.init(app);
        // The core is installed only after init, and support then reads as true, so support is
        // checked at call time and not fixed at init.
        core = XmsfDevice.install(app);
        assertTrue(manager.isSupportUninstallReLogin(app));
        manager.setLoginToken(app, "token-1", callback);
        assertEquals(Constants.ResultCallbackCode.SUCCESS, next()[0]);
        manager.queryData(app, callback);
        Object[] query = next();
        assertEquals(Constants.ResultCallbackCode.SUCCESS, query[0]);
        assertEquals("token-1", ((Bundle) query[1]).getString(UninstallReloginService.KEY_DATA));
        manager.deleteData(app, callback);
        assertEquals(Constants.ResultCallbackCode.SUCCESS, next()[0]);
        // Checks the deletion on the core's own store, not only through the callback code.
        assertNull(core.uninstallRelogin().savedData(app.getPackageName()));
        manager.queryData(app, callback);
        assertEquals(Constants.ResultCallbackCode.FAIL_NO_DATA_SAVE, next()[0]);
    }
}
