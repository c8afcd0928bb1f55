/*
 * Gathers device, app and environment facts for the ads SDK. These are Build fields,
 * PackageManager lookups, installed launcher apps, activities that handle a URL, screen
 * orientation, the current date, carrier codes and user-agent strings. It can also run a shell
 * command and capture its output. Most lookups catch their own exceptions and return a fallback,
 * such as null, 0, an empty string, an empty-name pair or a text message. The methods share no
 * state.
 */
package com.cy.ads.basic.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.view.Surface
import android.view.WindowManager
import android.webkit.WebSettings
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.concurrent.thread

internal object SystemInfo {
    /**
     * 设备号
     */
    internal fun getProduct(): String {
        return Build.PRODUCT
    }

    /**
     * 生产厂商名
     */
    internal fun getManufacturer(): String {
        return Build.MANUFACTURER
    }

    /**
     * 产品品牌名
     */
    internal fun getBrand(): String {
        return Build.BRAND
    }

    /**
     * 产品型号
     */
    @SuppressLint("HardwareIds")
    internal fun getModel(): String {
        return Build.MODEL
    }

    /**
     * 系统版本
     */
    internal fun getOsRelease(): String {
        return Build.VERSION.RELEASE
    }

    /**
     * 系统 SDK 版本号
     */
    internal fun getSdkVersion(): String {
        return Build.VERSION.SDK_INT.toString()
    }

    /**
     * 开发版本名称
     */
    internal fun getBuildDisplay(): String {
        return Build.DISPLAY
    }

    /**
     * 获取应用包名
     */
    internal fun getPackageName(context: Context): String? {
        var packageName: String? = null
        val packageManager = context.packageManager
        try {

            // Looks up the app's own package through PackageManager and returns null only if that
            // lookup throws NameNotFoundException.
            val pkgInfo = packageManager.getPackageInfo(context.packageName, 0)
            packageName = pkgInfo.packageName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return packageName
    }

    /**
     * 获取应用图标
     */
    internal fun getAppIcon(context: Context): Drawable {
        val packageManager = context.packageManager
        val info = context.applicationInfo
        return packageManager.getApplicationIcon(info)
    }

    /**
     * 获取应用名称
     */
    internal fun getAppName(context: Context): String {
        return context.packageManager.getApplicationLabel(context.applicationInfo).toString()
    }


    /**
     * 获取应用程序版本名称信息
     *
     * @return 指定包名应用的版本名称
     */
    fun getVersionName(context: Context, packageName: String?): String? {
        val packageManager: PackageManager = context.packageManager
        var packageInfo: PackageInfo? =null
        var versionName: String? = null
        try {
            // Only NameNotFoundException is caught, so packageName must be non-null; the !! throws
            // on null. An unknown package returns null.
            packageInfo = packageManager.getPackageInfo(packageName!!, 0)
            versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }

    /**
     * 获取应用程序版本名称信息
     *
     * @return 当前版本名称
     */
    fun getCurrentVersionName(
        context: Context,
    ): String? {
        return getVersionName(context, context.packageName)
    }


    /**
     * 获取版本号
     *
     * @return 指定包名应用的版本号
     */
    fun getVersionCode(context: Context, packageName: String?): Int {
        val packageManager: PackageManager = context.packageManager
        var packageInfo: PackageInfo? = null
        var versionCode = 0
        try {
            packageInfo = packageManager.getPackageInfo(packageName!!, 0)
            // Reads the int versionCode field, and returns 0 when the package is not found.
            versionCode = packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionCode
    }

    fun getCurrentVersionCode(
        context: Context,
    ):Int {
        return getVersionCode(context, context.packageName)
    }

    /**
     * A non-bitmap drawable is drawn at its intrinsic size onto a new ARGB_8888 bitmap.
     * createBitmap rejects sizes that are not positive, so drawables without an intrinsic size
     * cannot be converted.
     */
    internal fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }
        val width: Int = drawable.intrinsicWidth
        val height: Int = drawable.intrinsicHeight
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    internal fun execCommand(command: String): String {
        try {
            val process = Runtime.getRuntime().exec(command)
            // stderr is read on its own thread, so a full stderr pipe cannot stall the command.
            var errorOutput = ""
            val errorReader = thread { errorOutput = process.errorStream.bufferedReader().use { it.readText() } }
            // stdout is read to the end on this thread. Then the stderr thread is joined before
            // waitFor, so errorOutput is complete before it is checked.
            val output = process.inputStream.bufferedReader().use { it.readText() }
            errorReader.join()
            process.waitFor()
            // Any non-blank stderr wins over stdout, even if the command also printed normal
            // output. stdout is returned trimmed.
            return if (errorOutput.isNotBlank()) {
                "Error: $errorOutput"
            } else {
                output.trim()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return "Exception: ${e.message}"
        }
    }


    /***
     * return first:pkgName ,second: appInstalledInfo
     */
    internal fun resolvePackageInfo(context: Context, resolveInfo: ResolveInfo):Pair<String,PackageInfo?>{
        // Any failure, such as an uninstalled package, gives an empty package name paired with
        // null.
        return try {
            val pkgName = resolveInfo.activityInfo.packageName
            val pkgInfo = context.packageManager.getPackageInfo(pkgName, 0)
            pkgName to pkgInfo
        } catch (e: Exception) {
            e.printStackTrace()
            "" to null
        }
    }


    /**
     * Returns true if any non-system app with a launcher activity is in pkgList. The callback gets
     * the list of those launcher package names, whether or not there is a match, and a package can
     * repeat in it once per launcher activity. An empty pkgList returns false without calling the
     * callback. If the callback throws, the exception is caught and the result already computed is
     * still returned.
     */
    internal fun isAnyLauncherPackageInstalled(context: Context, pkgList: List<String>, callback: ((List<String>)->Unit)? = null): Boolean {
        var install=false
        try {
            if (pkgList.isNotEmpty()){
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                val resolveInfoList = context.packageManager.queryIntentActivities(
                    intent,
                    PackageManager.MATCH_ALL
                )
                //exclude system packages
                val launchers = resolveInfoList.filter {
                    it.activityInfo.applicationInfo.flags.and(ApplicationInfo.FLAG_SYSTEM) == 0
                }
                val launcherPkgList =launchers.map { it.activityInfo.packageName }.toMutableList()
                install = if(launcherPkgList.isNotEmpty()){
                    launcherPkgList.any {
                        pkgList.contains(it)
                    }
                }else false
                callback?.invoke(launcherPkgList)
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
        return install
    }




    /**
     * Returns null when parsing or querying throws, and an empty list when no activity matches the
     * URL.
     */
    internal fun queryUrlActivities(context: Context, schemeUrl:String):List<ResolveInfo>?{
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(schemeUrl))
            context.packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_ALL
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }


    /**
     * 获取设备当前屏幕方向：0代表横屏 1代表竖屏
     */
    internal fun Context.getOrientation(): Int {
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // On API 30+ an activity's own display is used; other contexts have none and use the
        // default display. A null display yields a null rotation.
        val rotation =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && this is Activity) {
            // Surface.ROTATION_90 and ROTATION_270 map to 0. Every other rotation, including a
            // null one, maps to 1.
            display?.rotation
        } else {
            windowManager.defaultDisplay.rotation
        }
        return if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
             0
        } else {
            1
        }
    }


    fun getCurrentDate():String{
        // A new SimpleDateFormat is built on each call. It uses the default locale and time zone.
        var format = SimpleDateFormat("yyyy-MM-dd")
        return format.format(Date(getCurrentTimeMillis()))
    }

    fun getCurrentTimeMillis():Long{
        return System.currentTimeMillis()
    }

    fun getMcc(context: Context):String{
        // Configuration reports 0 for the mobile country and network codes when they are
        // undefined, so these methods can return "0".
        return context.resources.configuration.mcc.toString()
    }

    fun getMnc(context: Context):String{
        return context.resources.configuration.mnc.toString()
    }

    //硬件型号
     fun getHardware(): String? {
        return Build.HARDWARE
    }


    fun getUserAgent(context: Context):String{
        return try {
            // Returns an empty string if WebView cannot supply its default user agent.
            WebSettings.getDefaultUserAgent(context)
        }catch (e:Exception){
            e.printStackTrace()
            ""
        }
    }

    fun getHttpAgent():String{
        return try {
            // The property can be null, and the trailing elvis turns that into an empty string,
            // the same as the exception path.
            System.getProperty("http.agent")
        }catch (e:Exception){
            e.printStackTrace()
            ""
        }?:""

    }
}
