package standins.xmsf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Puts the xmsf stand-in (stubs/standins/xmsf) on Robolectric's host as a Xiaomi device has it:
 * bindService with the core's action and package reaches XmsCoreService, and the packages that
 * UninstallReLoginManager.isSupportUninstallReLogin looks at are installed (xmsf with its
 * uninstall_relogin split, the market with supportDownloadSourceQuery). It lives in start/
 * because it needs Robolectric's shadows; the start command and the tests use it.
 */
public final class XmsfDevice {

    private static XmsCoreService current;
    private static final Map<String, File> prefetched = new ConcurrentHashMap<>();

    private XmsfDevice() {
    }

    /** Installs a fresh xmsf on the host; the one of an earlier install is shut down first. */
    public static XmsCoreService install(Application app) {
        shutDown();
        XmsCoreService core = current = new XmsCoreService();
        prefetched.forEach(core.prefetch()::putPackage);
        prefetched.clear();
        Intent bind = new Intent(XmsCoreService.ACTION_BIND).setPackage(XmsCoreService.PACKAGE_NAME);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(XmsCoreService.PACKAGE_NAME, XmsCoreService.class.getName()), core.binder());

        PackageInfo xmsf = packageInfo(XmsCoreService.PACKAGE_NAME);
        xmsf.splitNames = new String[] {"uninstall_relogin"};
        PackageInfo market = packageInfo("com.xiaomi.market");
        market.applicationInfo.metaData = new Bundle();
        market.applicationInfo.metaData.putBoolean("supportDownloadSourceQuery", true);
        shadowOf(app.getPackageManager()).installPackage(xmsf);
        shadowOf(app.getPackageManager()).installPackage(market);
        return core;
    }

    /** The device has prefetched file for packageName: the prefetch service of the next install serves it. */
    public static void prefetchOnNextInstall(String packageName, File file) {
        prefetched.put(packageName, file);
    }

    /**
     * The xmsf process of the last install dies, so a binding a client still holds is dead too.
     * Call it after each test that installed one.
     */
    public static void shutDown() {
        if (current != null) current.kill();
        current = null;
    }

    /**
     * Runs the main looper (on which bindService and the SDKs deliver their callbacks) until done
     * holds; fails after 10 s.
     */
    public static void runMainLooperUntil(BooleanSupplier done) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(1_000_000L);
        }
    }

    /** Runs call on its own thread, as the app runs blocking XMS calls, while the main looper runs. */
    public static <T> T callInBackground(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "xms-caller").start();
        runMainLooperUntil(task::isDone);
        return task.get();
    }

    private static PackageInfo packageInfo(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }
}
