package com.cy.ads.basic.util

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Saves crashes that pass through the SDK's own classes, so the next init can upload them, then
 * hands every crash on to the handler that was installed before.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    companion object {
        private const val FILE_NAME = "quick_ads_crash.log"
        private val handler by lazy { CrashHandler() }

        @JvmStatic
        fun getInstance(): CrashHandler = handler
    }

    private var sdkVersionName = ""
    private var exceptionFilter = ""
    private var crashFile: File? = null
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    fun setSdkVersionName(versionName: String): CrashHandler {
        sdkVersionName = versionName
        return this
    }

    /**
     * Only crashes with a stack frame in a class whose name starts with this prefix are saved.
     */
    fun setExceptionFilter(filter: String): CrashHandler {
        exceptionFilter = filter
        return this
    }

    fun init(context: Context) {
        crashFile = File(context.filesDir, FILE_NAME)
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current !== this) {
            defaultHandler = current
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            val ours = generateSequence(e) { it.cause }
                .any { cause -> cause.stackTrace.any { it.className.startsWith(exceptionFilter) } }
            if (ours) {
                crashFile?.appendText(
                    "SDK_VERSION_NAME=$sdkVersionName, MODEL=${Build.MODEL}, SDK_INT=${Build.VERSION.SDK_INT}, " +
                            "time=${System.currentTimeMillis()}, thread=${t.name}\n${e.stackTraceToString()}\n"
                )
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        defaultHandler?.uncaughtException(t, e)
    }

    /**
     * The saved crash text, or "" when there is none. Reading clears it, so each crash is sent once.
     */
    fun getCrashString(): String {
        val file = crashFile ?: return ""
        return try {
            if (!file.exists()) "" else file.readText().also { file.delete() }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
