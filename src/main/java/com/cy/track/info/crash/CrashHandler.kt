package com.cy.track.info.crash

import android.content.Context
import java.io.File

/**
 * Keeps the SDK's own crashes: an uncaught exception whose stack trace names the package filter is
 * written to a file, with the SDK version, and handed on to the handler that was installed before.
 * readCrashLog returns the stored text once and deletes it, so each crash is reported one time.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    private var sdkVersionName = ""
    private var packageFilter = ""
    private var crashFile: File? = null
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    fun setSdkVersionName(sdkVersionName: String): CrashHandler {
        this.sdkVersionName = sdkVersionName
        return this
    }

    fun setPackageFilter(packageFilter: String): CrashHandler {
        this.packageFilter = packageFilter
        return this
    }

    fun init(context: Context) {
        crashFile = File(context.filesDir, CRASH_FILE_NAME)
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current !== this) {
            previousHandler = current
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            val trace = throwable.stackTraceToString()
            val file = crashFile
            if (file != null && trace.contains(packageFilter)) {
                file.writeText("sdk_ver: $sdkVersionName\ntime: ${System.currentTimeMillis()}\nthread: ${thread.name}\n$trace")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        previousHandler?.uncaughtException(thread, throwable)
    }

    @Synchronized
    fun readCrashLog(): String {
        val file = crashFile ?: return ""
        return try {
            if (!file.exists()) return ""
            val crash = file.readText()
            file.delete()
            crash
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    companion object {
        private const val CRASH_FILE_NAME = "tracker_crash.log"

        private val handler by lazy { CrashHandler() }

        @JvmStatic
        fun getInstance(): CrashHandler = handler
    }
}
