package org.cocos2dx.javascript.logger;

import android.util.Log;

/**
 * Wraps android.util.Log, dropping messages below the global level or while logging is switched
 * off.
 */
public class Logger {

    // 日志等级枚举
    public enum LogLevel {
        VERBOSE(Log.VERBOSE),  // 详细日志
        DEBUG(Log.DEBUG),      // 调试日志（默认）
        INFO(Log.INFO),        // 信息日志
        WARN(Log.WARN),        // 警告日志
        ERROR(Log.ERROR),      // 错误日志
        /**
         * 7 is above ERROR (6), so with NONE set no level passes shouldLog.
         */
        NONE(7); // 关闭所有日志

        private final int level;

        LogLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

    // 全局日志等级，默认为DEBUG
    private static LogLevel globalLogLevel = LogLevel.DEBUG;

    // 日志开关，默认为true
    private static boolean logEnabled = true;

    /**
     * 设置全局日志等级
     *
     * @param level 日志等级
     */
    public static void setLogLevel(LogLevel level) {
        // A null level throws here at level.name().
        globalLogLevel = level;
        // 输出日志等级变更信息
        Log.i("XMSLogger", "设置XMS日志等级为: " + level.name());
    }

    /**
     * 获取当前全局日志等级
     *
     * @return 当前日志等级
     */
    public static LogLevel getLogLevel() {
        return globalLogLevel;
    }

    /**
     * 启用或禁用日志输出
     *
     * @param enabled 是否启用日志
     */
    public static void setLogEnabled(boolean enabled) {
        // Turning logging off is silent; turning it on writes one line directly through Log, past
        // any level filter.
        logEnabled = enabled;
        if (enabled) {
            Log.i("XMSLogger", "XMS日志输出已启用");
        }
    }

    /**
     * 检查日志是否启用
     *
     * @return 日志是否启用
     */
    public static boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * 判断是否应该输出该等级的日志
     *
     * @param level 要检查的日志等级
     * @return 是否应该输出
     */
    private static boolean shouldLog(LogLevel level) {
        // Example: with the global level at WARN (5), DEBUG (3) is dropped and ERROR (6) is
        // printed.
        return logEnabled && level.getLevel() >= globalLogLevel.getLevel();
    }

    /**
     * 详细日志
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    public static void v(String tag, String msg) {
        if (shouldLog(LogLevel.VERBOSE)) {
            Log.v(tag, msg);
        }
    }

    /**
     * 详细日志
     *
     * @param tag 日志标签
     * @param msg 日志消息
     * @param tr  异常
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (shouldLog(LogLevel.VERBOSE)) {
            Log.v(tag, msg, tr);
        }
    }

    /**
     * 调试日志
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    public static void d(String tag, String msg) {
        if (shouldLog(LogLevel.DEBUG)) {
            Log.d(tag, msg);
        }
    }

    /**
     * 调试日志
     *
     * @param tag 日志标签
     * @param msg 日志消息
     * @param tr  异常
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (shouldLog(LogLevel.DEBUG)) {
            Log.d(tag, msg, tr);
        }
    }

    /**
     * 信息日志
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    public static void i(String tag, String msg) {
        if (shouldLog(LogLevel.INFO)) {
            Log.i(tag, msg);
        }
    }

    /**
     * 信息日志
     *
     * @param tag 日志标签
     * @param msg 日志消息
     * @param tr  异常
     */
    public static void i(String tag, String msg, Throwable tr) {
        if (shouldLog(LogLevel.INFO)) {
            Log.i(tag, msg, tr);
        }
    }

    /**
     * 警告日志
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    public static void w(String tag, String msg) {
        if (shouldLog(LogLevel.WARN)) {
            Log.w(tag, msg);
        }
    }

    /**
     * 警告日志
     *
     * @param tag 日志标签
     * @param msg 日志消息
     * @param tr  异常
     */
    public static void w(String tag, String msg, Throwable tr) {
        if (shouldLog(LogLevel.WARN)) {
            Log.w(tag, msg, tr);
        }
    }

    /**
     * 错误日志
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    public static void e(String tag, String msg) {
        if (shouldLog(LogLevel.ERROR)) {
            Log.e(tag, msg);
        }
    }

    /**
     * 错误日志
     *
     * @param tag 日志标签
     * @param msg 日志消息
     * @param tr  异常
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (shouldLog(LogLevel.ERROR)) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * 强制输出日志（忽略日志等级，仅受日志开关控制）
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    public static void force(String tag, String msg) {
        // Ignores the level, so it still prints under NONE; only logEnabled stops it.
        if (logEnabled) {
            Log.i(tag, "[FORCE] " + msg);
        }
    }

    /**
     * 打印日志配置信息
     */
    public static void printLogConfig() {
        // Writes straight through Log, so it prints even when logging is disabled or set to NONE.
        Log.i("XMSLogger", "=== XMS日志配置 ===");
        Log.i("XMSLogger", "日志启用状态: " + (logEnabled ? "启用" : "禁用"));
        Log.i("XMSLogger", "当前日志等级: " + globalLogLevel.name() + " (" + globalLogLevel.getLevel() + ")");
        Log.i("XMSLogger", "==================");
    }
}
