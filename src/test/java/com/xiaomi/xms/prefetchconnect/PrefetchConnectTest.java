/*
 * Drives PrefetchConnect through one long sequence: a request with no core, an empty result, a
 * prefetched file handed back as a descriptor, custom params, rejected arguments, and then release
 * followed by a request that times out. Calls that must bind to the core go through
 * XmsfDevice.callInBackground, because binding needs the main looper and the blocking call would
 * otherwise hold the thread that runs it. Calls that fail on their arguments return at once on the
 * test thread. The core's prefetch service records every request, and the checks read those
 * records by position.
 */
package com.xiaomi.xms.prefetchconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.xiaomi.xms.base.XmsBase;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.xmsf.PrefetchService;
import standins.xmsf.XmsCoreService;
import standins.xmsf.XmsfDevice;

@RunWith(RobolectricTestRunner.class)
public class PrefetchConnectTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private XmsCoreService core;

    @After
    public void tearDown() {
        XmsBase.release();
        XmsfDevice.shutDown();
    }

    @Test
    public void prefetchResultCustomParamsErrorsTimeoutAndRelease() throws Exception {
        // Starts with no device installed, so the first request cannot bind.
        XmsfDevice.shutDown();
        PrefetchConnect.init(app);
        // No device service: the host hands a null binding, the core's -102 comes back tagged.
        PrefetchResult noCore = XmsfDevice.callInBackground(
                () -> PrefetchConnect.getPrefetchResult(PrefetchConnect.TYPE_AFTER_INSTALLATION));
        assertEquals(-100, noCore.getCode());
        // The outer code is -100, and the core's own code is kept in the extras under
        // auth_bundle_origin_code.
        assertEquals(-102, noCore.getExtraBundle().getInt("auth_bundle_origin_code"));

        core = XmsfDevice.install(app);
        PrefetchService prefetch = core.prefetch();
        PrefetchResult nothing = XmsfDevice.callInBackground(
                () -> PrefetchConnect.getPrefetchResult(PrefetchConnect.TYPE_PERIODIC, 3000L));
        assertEquals(PrefetchService.RESULT_NO_PACKAGE, nothing.getCode());

        File bundle = new File(app.getFilesDir(), "prefetched.zip");
        Files.write(bundle.toPath(), "game resources".getBytes(StandardCharsets.UTF_8));
        // Registers the file for this app's package, so the next request finds something to hand
        // back.
        prefetch.putPackage(app.getPackageName(), bundle);
        PrefetchResult ok = XmsfDevice.callInBackground(
                () -> PrefetchConnect.getPrefetchResult(PrefetchConnect.TYPE_AFTER_INSTALLATION, 3000L));
        assertTrue(ok.toString(), ok.isSuccess());
        // AutoCloseInputStream closes the descriptor once the stream is closed, and the bytes must
        // match the file written above.
        try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(ok.getFd())) {
            assertArrayEquals(Files.readAllBytes(bundle.toPath()), in.readAllBytes());
        }
        // Index 1 is the after-installation request. Index 0 is the periodic one, because the
        // request made without a core never reached the service.
        Bundle request = prefetch.requests().get(1);
        assertEquals(1, request.getInt("action"));
        assertEquals(PrefetchConnect.TYPE_AFTER_INSTALLATION, request.getInt("type"));
        assertEquals(app.getPackageName(), request.getString("package_name"));

        PrefetchResult custom = XmsfDevice.callInBackground(() -> PrefetchConnect.sendCustomParams("channel=test"));
        assertTrue(custom.isSuccess());
        assertEquals("channel=test", prefetch.customParams(app.getPackageName()));
        // Empty params are refused without binding, which is why this call can run on the test
        // thread.
        PrefetchResult empty = PrefetchConnect.sendCustomParams("");
        assertEquals(-100, empty.getCode());
        assertEquals("sendCustomParams params are unavailable!", empty.getMessage());
        // A negative type is refused the same way and comes back with -100 at once.
        assertEquals(-100, PrefetchConnect.getPrefetchResult(-1).getCode());

        PrefetchConnect.release();
        // Release tells the core to release the prefetch service, so the next request has to bind
        // again.
        assertTrue(core.calls().contains("releaseXmsService prefetch"));
        // The next request must bind again, which needs the main looper this thread keeps busy:
        // the caller's timeout ends the wait, and the request finishes once the looper runs.
        PrefetchResult late = PrefetchConnect.getPrefetchResult(PrefetchConnect.TYPE_AFTER_INSTALLATION, 50L);
        // After 50 ms the caller gets -110, but the request is still pending.
        assertEquals(-110, late.getCode());
        // The fourth recorded request is this late one, sent once the main looper has run the
        // bind. The first three are periodic, after-installation and custom params.
        XmsfDevice.runMainLooperUntil(() -> prefetch.requests().size() == 4);
    }
}
