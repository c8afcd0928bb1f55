/*
 * Collects device, locale, app and package facts from Build, Settings, PackageManager, resources
 * and the window system. The object has no fields, so every result is read fresh from the platform
 * on each call. Most functions wrap one platform read in try/catch and fall back to an empty
 * string, -1, 0, false or null instead of throwing; a few, such as getBuildDisplay, getAppIcon and
 * drawableToBitmap, let exceptions reach the caller. Context extension functions query
 * PackageManager for launcher and URL-handling activities, and getAppIcon pairs with
 * drawableToBitmap to turn an icon into a Bitmap.
 */
package com.cy.track.info.diagnostics

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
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
import android.provider.Settings
import android.view.Surface
import android.view.WindowManager
import android.webkit.WebSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object DeviceInfo {

    /**
     * Like the other Build getters here, any failure while reading the static field becomes an
     * empty string, so callers never handle an exception.
     */
    fun getModel(): String{
        return try {
            Build.MODEL
        }catch (e:Exception){
            ""
        }
    }

    fun getManufacturer(): String{
        return try {
            Build.MANUFACTURER
        }catch (e:Exception){
            ""
        }
    }

    fun getBrand(): String{
        return try {
            Build.BRAND
        }catch (e:Exception){
            ""
        }
    }

    fun getOsVersion(): String{
        return try {
            Build.VERSION.RELEASE
        }catch (e:Exception){
            ""
        }
    }

    fun getSdkVersion(): String{
        return try {
            Build.VERSION.SDK_INT.toString()
        }catch (e:Exception){
            ""
        }
    }

    /**
     * Settings.Secure.getString returns null when the setting has no value, but a thrown exception
     * yields an empty string, so callers must treat both null and an empty string as absent.
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String?{
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }catch (e:Exception){
            ""
        }
    }

    fun getUserAgent(): String{
        return try {
            // The http.agent system property may be unset; the elvis operator turns that null into
            // an empty string.
            System.getProperty("http.agent") ?: ""
        }catch (e:Exception){
            ""
        }
    }

    fun getWebViewUserAgent(context: Context): String{
        return try {
            // Any exception thrown while building the default WebView user agent yields an empty
            // string.
            WebSettings.getDefaultUserAgent(context)
        }catch (e:Exception){
            ""
        }
    }

    fun getBuildDisplay(): String{
        // Unlike the neighbouring getters, this read has no try/catch, so any exception reaches
        // the caller.
        return Build.DISPLAY
    }

    fun getHardware(): String{
        return try {
            Build.HARDWARE
        }catch (e:Exception){
            ""
        }
    }

    fun getProduct(): String{
        return try {
            Build.PRODUCT
        }catch (e:Exception){
            ""
        }
    }

    fun getCountry(): String{
        return try {
            // The country comes from the default Locale, so a language-only locale such as one
            // built from "en" alone gives an empty string.
            Locale.getDefault().country
        }catch (e:Exception){
            ""
        }
    }

    fun getCurrentTimeMillis(): Long{
        return System.currentTimeMillis()
    }

    fun getFormattedCurrentTime(): String{
        // A new formatter on each call avoids shared SimpleDateFormat state; the text uses the
        // device's default time zone and locale, with 24-hour HH.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return sdf.format(Date(getCurrentTimeMillis()))
    }

    /**
     * Returns true when any non-system app that exposes a launcher activity has a package name in
     * pkgList. The optional callback receives the full filtered launcher list.
     */
    fun Context.hasLauncherPackageIn(
        pkgList: List<String>,
        onLauncherPackages:((List<String>)->Unit)? = null,
    ): Boolean {
       return try {
            // An empty list returns false before any PackageManager query, and the callback is not
            // invoked in that case.
            if(pkgList.isEmpty()){
                false
            }else{
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                val result = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
                // Keeps only activities whose app lacks the FLAG_SYSTEM bit, maps them to package
                // names, and drops duplicates, because one package can expose several launcher
                // activities.
                val launcherPackages = result.filter { (it.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }.map { it.activityInfo.packageName }.distinct()

                // 检查启动器包中是否有 pkgList 中的包
                val hasOverlap = launcherPackages.any { pkgList.contains(it) }

                // The callback receives the whole list whether or not there was an overlap, and it
                // runs before the result is returned; if the query throws, it is never called.
                onLauncherPackages?.invoke(launcherPackages)

                hasOverlap
            }
        }catch (e:Exception){
            e.printStackTrace()
            false
        }
    }

    /**
     * Returns -1 when the key is absent, when the package is missing, and when metaData is null,
     * because the resulting exception is caught. A stored value of -1 therefore cannot be told
     * apart from these failures.
     */
    fun Context.getMetaDataInt(packageName: String, key: String): Int{
        return try {
            val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            applicationInfo.metaData.getInt(key, -1)
        }catch (e:Exception){
            -1
        }
    }

    fun getMcc(context: Context): String{
        return try {
            // Configuration.mcc is 0 when undefined, so this returns "0" rather than an empty
            // string in that case; getMnc behaves the same way.
            context.resources.configuration.mcc.toString()
        }catch (e:Exception){
            ""
        }
    }

    fun getMnc(context: Context): String{
        return try {
            context.resources.configuration.mnc.toString()
        }catch (e:Exception){
            ""
        }
    }

    /**
     * Looks up the app's own package. NameNotFoundException is the only exception caught; in that
     * case the method prints the stack trace and returns null.
     */
    fun getPackageName(context: Context): String?{
        val pm = context.packageManager
        return try {
            val info = pm.getPackageInfo(context.packageName, 0)
            return info.packageName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    fun getAppVersionName(context: Context): String?{
        val pm = context.packageManager
        return try {
            val info = pm.getPackageInfo(context.packageName, 0)
            return info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    fun getVersionName(context: Context, packageName:String?):String?{
        val pm = context.packageManager
        return try {
            // packageName must be non-null. The !! throws a NullPointerException, which the
            // NameNotFoundException handler does not catch, so it reaches the caller;
            // getVersionCode behaves the same way.
            val info = pm.getPackageInfo(packageName!!, 0)
            return info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    fun getAppVersionCode(context: Context): Int{
        val pm = context.packageManager
        return try {
            val info = pm.getPackageInfo(context.packageName, 0)
            // Returns the int versionCode field; 0 is the fallback when the package cannot be
            // found.
            return info.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0
        }
    }

    fun getVersionCode(context: Context, packageName: String?): Int{
        val pm = context.packageManager
        return try {
            val info = pm.getPackageInfo(packageName!!, 0)
            return info.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0
        }
    }

    /**
     * Returns the activities able to handle ACTION_VIEW for the URL, an empty list when none can,
     * and null only when parsing or querying throws.
     */
    fun Context.queryActivitiesForUrl(schemeUrl:String): List<ResolveInfo>?{
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(schemeUrl))
            return packageManager.queryIntentActivities(intent,PackageManager.MATCH_ALL)
        }catch (e:Exception){
            e.printStackTrace()
        }
        return null
    }

    fun Context.getPackageInfo(resolveInfo: ResolveInfo?): PackageInfo?{
        try {
            // A null ResolveInfo yields null without calling PackageManager; a package that cannot
            // be found also yields null through the catch.
            if(resolveInfo == null) return null
            return packageManager.getPackageInfo(resolveInfo.activityInfo.packageName, 0)
        }catch (e:Exception){
            e.printStackTrace()
        }
        return null
    }

    /**
     * Maps the current display rotation to the ActivityInfo portrait or landscape constants. On
     * API 30+ the safe call turns a missing display into a null rotation, which falls through to
     * the portrait branch.
     */
    fun Context.getDisplayOrientation(): Int {
        val manager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Android 11 (API 30+) 使用context.display，老版本使用WindowManager
        val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.rotation
        } else {
            manager.defaultDisplay.rotation
        }

        // For example, ROTATION_90 gives SCREEN_ORIENTATION_LANDSCAPE, while ROTATION_180 gives
        // SCREEN_ORIENTATION_PORTRAIT; reverse orientations are not distinguished.
        return when (rotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> SCREEN_ORIENTATION_PORTRAIT  // 竖屏
            Surface.ROTATION_90, Surface.ROTATION_270 -> SCREEN_ORIENTATION_LANDSCAPE // 横屏
            else -> SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Any exception is swallowed, and an empty string is returned.
     */
    fun getAppLabel(context: Context): String{
        try {
            return context.packageManager.getApplicationLabel(context.applicationInfo).toString()
        }catch (e:Exception){}
        return ""
    }

    fun getAppIcon(context: Context): Drawable{
        // There is no try/catch here, so PackageManager exceptions reach the caller.
        return context.packageManager.getApplicationIcon(context.applicationInfo)
    }

    fun drawableToBitmap(drawable: Drawable): Bitmap{
        // A BitmapDrawable hands back its own bitmap object rather than drawing a new one.
        if(drawable is BitmapDrawable){
            return drawable.bitmap
        }else{
            // Other drawables are rendered at their intrinsic size into a new ARGB_8888 bitmap. A
            // drawable without an intrinsic size reports -1, and createBitmap then throws, so only
            // sized drawables can be converted.
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth,drawable.intrinsicHeight,Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // setBounds must run before draw; otherwise the drawable paints into whatever bounds
            // it had before, which may not fill the bitmap.
            drawable.setBounds(0,0,canvas.width,canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }

}
