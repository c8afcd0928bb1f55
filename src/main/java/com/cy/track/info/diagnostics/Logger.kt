/*
 * Writes android.util.Log lines under the tag "NovaTracker-<target>", but only while a file named
 * privateLog.txt exists in the app's external cache directory. Every level checks
 * isPrivateLogEnabled before logging, and the one-argument overloads use the target "Debug".
 * Nothing is logged until SdkConfig reports that it is initialized, because the check needs the
 * application object.
 */
package com.cy.track.info.diagnostics

import android.util.Log
import com.cy.track.info.config.SdkConfig
import java.io.File

internal object Logger {
    /**
     * This prefix starts every tag; for example, the target "Net" logs under NovaTracker-Net.
     */
    private var tag = "NovaTracker"

    fun error(target:String,message:String){
        if(isPrivateLogEnabled()){
            Log.e("$tag-$target",message)
        }
    }

    fun error(message:String){
        error("Debug",message)
    }

    fun warn(target:String,message:String){
        if(isPrivateLogEnabled()){
            Log.w("$tag-$target",message)
        }
    }

    fun warn(message: String){
        warn("Debug",message)
    }

    fun warn(target:String,throwable: Throwable){
        if(isPrivateLogEnabled()){
            Log.w("$tag-$target",throwable)
        }
    }

    fun debug(target:String,message: String){
        if(isPrivateLogEnabled()){
            Log.d("$tag-$target",message)
        }
    }

    fun debug(message: String){
        debug("Debug",message)
    }


    fun info(message: String){
        info("Debug",message)
    }

    fun info(target:String,message: String){
        if(isPrivateLogEnabled()){
            Log.i("$tag-$target",message)
        }
    }

    fun verbose(message: String){
        verbose("Debug",message)
    }

    fun verbose(target:String,message: String){
        if(isPrivateLogEnabled()){
            Log.v("$tag-$target",message)
        }
    }

    // 仅当外部缓存目录下存在 privateLog.txt 时输出日志
    fun isPrivateLogEnabled(): Boolean{
        if(SdkConfig.isInitialized()){
            // The file is checked on every log call, so creating or deleting it switches logging
            // on or off at runtime.
            val file = File(SdkConfig.application.externalCacheDir,"privateLog.txt")
            return file.exists()
        }
        return false
    }
}
