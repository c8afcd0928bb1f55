package app.trim;

import android.content.Context;
import android.os.SystemClock;

import com.alipay.sdk.m.u.TrimLogger;

import app.core.runtime.RuntimeManager;
import app.core.cache.CacheCleaner;

public class CacheTrimmer {

    public static long lastTrimTime;

    /**
     * Runs the cache cleaner at most once every 600 seconds.
     * @param context Application context
     * @return true if the cleaner was run.
     */
    public static boolean trimIfDue (Context context) {
        boolean trimmed;
        try {
            RuntimeManager.getInstance().initialize(context);
            // Seconds since boot, unaffected by wall-clock changes. lastTrimTime starts at 0, so
            // no trim runs within the first 600 s after boot.
            long timeNow = SystemClock.elapsedRealtime() / 1000;
            long timePassed = timeNow - lastTrimTime;
            if (timePassed < 600) {

                trimmed = false;
            } else {
                // Stamped before cleaning, so a clean that throws still postpones the next attempt
                // by 600 s.
                lastTrimTime = timeNow;
                CacheCleaner.clean(context);

                trimmed = true;
            }
        } catch (Exception e) {
            // Any failure, including from initialize, yields false instead of propagating.
            TrimLogger.logError(e);
            trimmed = false;
        }
        return trimmed;
    }

    /**
     * Register logging interface
     * @param logListener Object that should be notified of log messages.
     */
    public static void registerLogger (LogListener logListener) {
        TrimLogger.addListener(logListener);
    }



    /**
     * Interface implemented by someone who needs to track logging events.
     */
    public interface LogListener{
        /**
         * Receives a log message.
         * @param message Message that has just been logged.
         */
        void log(String message);
    }


}
