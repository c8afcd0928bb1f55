// Stand-in for the (modified) Cocos Creator engine helper: runOnGLThread runs the task on a GL
// thread of its own (one single-thread executor, tasks in order); agreePrivace records that the
// user agreed to the privacy terms.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxHelper {
    private static final String TAG = "Cocos2dxHelper";

    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile boolean sPrivacyAgreed = false;

    public static void runOnGLThread(final Runnable runnable) {
        sGLThread.execute(runnable);
    }

    public static void agreePrivace() {
        sPrivacyAgreed = true;
        Log.d(TAG, "agreePrivace");
    }

    /** Whether agreePrivace has been called in this process. */
    public static boolean isPrivacyAgreed() {
        return sPrivacyAgreed;
    }
}
