/*
 * Stores, queries or deletes a login token held by a remote IUninstallRelogin service reached
 * through XmsBase, keyed by the calling app's package name. Each public operation opens a fresh
 * connection through connectAndRun, runs one service call, then disconnects and reports a single
 * result on the main thread. init must run first; otherwise every operation fails at once with
 * FAIL_UNKNOWN. isSupportUninstallReLogin only inspects installed packages and never connects.
 */
package com.xiaomi.uninstallreloginsdk

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.xiaomi.uninstallreloginsdk.utils.ThreadUtils
import com.xiaomi.xms.base.Connection
import com.xiaomi.xms.base.XmsBase
import com.xiaomi.xms.uninstallrelogin.IResultCallback
import com.xiaomi.xms.uninstallrelogin.IUninstallRelogin

object UninstallReLoginManager {

    private const val XMSF_PACKAGE_NAME = "com.xiaomi.xmsf"
    private const val UNINSTALL_RE_LOGIN_NAME = "uninstall_relogin"
    private const val MARKET_PACKAGE_NAME = "com.xiaomi.market"
    private const val MARKET_SUPPORT_DOWNLOAD_SOURCE_QUERY_KEY =
        "supportDownloadSourceQuery"

    @Volatile
    private var isInit = false

    private fun connectAndRun(
        serviceAction: (IUninstallRelogin, (Int, Bundle?) -> Unit) -> Unit,
        callback: (Int, Bundle?) -> Unit
    ) {
        // This early failure is invoked synchronously on the caller's thread, unlike every other
        // result, which is posted to the main thread.
        if (!isInit) {
            callback(Constants.ResultCallbackCode.FAIL_UNKNOWN, null)
            return
        }
        XmsBase.connect(object : Connection<IUninstallRelogin>() {
            // Guarded by synchronized(this) on the anonymous connection, so a late service result
            // after an error or exception is dropped.
            var isFirstCallback = true
            
            fun doCallback(resultCode: Int, bundle: Bundle?) {
                // Only the first result is delivered
                synchronized(this) {
                    if (!isFirstCallback) return
                    isFirstCallback = false
                }
                // Disconnect and delivery happen together on the main thread, so the caller never
                // sees a result while the connection is still open.
                ThreadUtils.runOnMainThread {
                    XmsBase.disconnect(this)
                    callback.invoke(resultCode, bundle)
                }
            }

            override fun onError(errorCode: Int, errorMessage: String?, extra: Bundle?) {
                XmsBase.disconnect(this)
                doCallback(Constants.ResultCallbackCode.FAIL_UNKNOWN, null)
            }

            override fun onSuccess(service: IUninstallRelogin?) {
                try {
                    if (service != null) {
                        // Any exception thrown by serviceAction, such as a failed remote call,
                        // falls to the catch below and reports FAIL_UNKNOWN.
                        serviceAction(service) { resultCode, bundle ->
                            doCallback(resultCode, bundle)
                        }
                    } else {
                        XmsBase.disconnect(this)
                        doCallback(Constants.ResultCallbackCode.FAIL_UNKNOWN, null)
                    }
                } catch (e: Exception) {
                    XmsBase.disconnect(this)
                    doCallback(Constants.ResultCallbackCode.FAIL_UNKNOWN, null)
                }
            }
        })
    }

    fun deleteData(context: Context, callback: (Int, Bundle?) -> Unit) {
        val packageName = context.packageName
        // The package name is captured before connecting, so the service deletes only this app's
        // entry.
        connectAndRun({ service, resultCallback ->
            service.deleteData(packageName, object : IResultCallback.Stub() {
                override fun onResult(resultCode: Int, bundle: Bundle?) {
                    resultCallback.invoke(resultCode, bundle)
                }
            })
        }, callback)
    }

    /**
     * Together with the volatile flag, repeated or concurrent calls initialise XmsBase only once.
     */
    @Synchronized
    fun init(application: Application) {
        if (isInit) return
        XmsBase.init(application)
        isInit = true
    }

    /**
     * Returns true only if the xmsf package has a split named uninstall_relogin and the market's
     * meta-data flag is true; a missing package, null split list or null meta-data throws and
     * yields false.
     */
    fun isSupportUninstallReLogin(context: Context): Boolean {
        return try {
            @Suppress("DEPRECATION") val xmsSfPackageInfo =
                context.packageManager.getPackageInfo(XMSF_PACKAGE_NAME, 0)

            @Suppress("DEPRECATION") val marketApplicationInfo =
                context.packageManager.getApplicationInfo(
                    MARKET_PACKAGE_NAME,
                    PackageManager.GET_META_DATA
                )
            val marketMetaData = marketApplicationInfo.metaData
            @Suppress("DEPRECATION")
            if (xmsSfPackageInfo != null && xmsSfPackageInfo.splitNames.contains(
                    UNINSTALL_RE_LOGIN_NAME
                )
            ) {
               marketMetaData.getBoolean(MARKET_SUPPORT_DOWNLOAD_SOURCE_QUERY_KEY, false)
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The service's result code and bundle reach the callback unchanged.
     */
    fun queryData(context: Context, callback: (Int, Bundle?) -> Unit) {
        val packageName = context.packageName
        connectAndRun({ service, resultCallback ->
            service.queryData(packageName, object : IResultCallback.Stub() {
                override fun onResult(resultCode: Int, bundle: Bundle?) {
                    resultCallback.invoke(resultCode, bundle)
                }
            })
        }, callback)
    }

    /**
     * The token is sent with this app's package name as setData.
     */
    fun setLoginToken(context: Context, token: String, callback: (Int, Bundle?) -> Unit) {
        val packageName = context.packageName
        connectAndRun({ service, resultCallback ->
            service.setData(packageName, token, object : IResultCallback.Stub() {
                override fun onResult(resultCode: Int, bundle: Bundle?) {
                    resultCallback.invoke(resultCode, bundle)
                }
            })
        }, callback)
    }
}
