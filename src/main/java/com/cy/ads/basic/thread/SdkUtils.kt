/*
 * Shared SDK helpers: screen metrics read once from the system resources, dp and px conversion,
 * byte-size formatting, JSON and MD5 helpers, a click wrapper and a permission check. SdkUtils
 * forwards to the md5 and toJson extensions, and toJson uses the shared gson instance.
 */
package com.cy.ads.basic.thread

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import com.cy.ads.basic.util.ClickGuard
import com.google.gson.Gson
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

var dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

// ---- Util ----
object SdkUtils {
    fun md5(text: String) = text.md5()
    fun toJson(value: Any) = value.toJson()
}

val gson = Gson()

/**
 * These top-level values are read once, when the file's class is initialised, and are not
 * refreshed afterwards.
 */
val density = Resources.getSystem().displayMetrics.density
val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
val screenWidthPx = Resources.getSystem().displayMetrics.widthPixels.toFloat()
val screenHeightPx = Resources.getSystem().displayMetrics.heightPixels.toFloat()
/**
 * A non-positive density falls back to 1 so the division cannot be by zero. For 1080 px at density
 * 2.75 this gives 392.7 + 0.5 = 393.2 dp, kept as a float.
 */
val screenWidthDp = screenWidthPx / (if (density <= 0) 1.0f else density) + 0.5f
val screenHeightDp = screenHeightPx / (if (density <= 0) 1.0f else density) + 0.5f

/**
 * Adding 0.5 before truncation rounds positive values to the nearest integer: 10 dp at density
 * 2.75 is 27.5 + 0.5 = 28 px.
 */
fun Number.dp2px(): Int {
    val value = this.toFloat() * density + 0.5f
    return value.toInt()
}

fun Number.px2dp(): Int {
    val value = this.toFloat() / density + 0.5f
    return value.toInt()
}

fun Long.formatBytes(): String {
    if (this <= 0) {
        return "0B"
    } else {
        val units = arrayOf("B", "kB", "MB", "GB", "TB")
        // digitGroups is the whole power of 1024 below the value. For 1536 the log ratio is 1.06,
        // so the group is 1 and the output is 1.5 kB.
        val digitGroups = (log10(this.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.##").format(this.toDouble() / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
    }
}

fun Any.toJson(): String = gson.toJson(this)

fun String.md5(): String {
    try {
        val instance = MessageDigest.getInstance("MD5")
        val digest = instance.digest(this.toByteArray())
        val stringBuffer = StringBuffer()
        digest.forEach {
            var byteValue = it.toInt()
            // Bytes are signed, so negative values are shifted into 0..255. Values below 16 get a
            // leading zero, which gives two hex digits per byte and 32 in all.
            if (byteValue < 0) byteValue += 256
            if (byteValue < 16) stringBuffer.append("0")
            stringBuffer.append(Integer.toHexString(byteValue))
        }
        return stringBuffer.toString()
    } catch (throwable: Throwable) {
        throwable.printStackTrace()
        return ""
    }
}

/**
 * 统一在分发层拦截快速点击
 */
fun View.setSafeClickListener(onClickListener: View.OnClickListener) {
    setOnClickListener { clickView ->
        if (ClickGuard.isFastClick(clickView)) return@setOnClickListener
        onClickListener.onClick(clickView)
    }
}

fun Context.hasPermission(permission: String): Boolean {
    // Below API 23 permissions are granted at install, so the calling-or-self check alone decides
    // there.
    val selfPermission = if (Build.VERSION.SDK_INT >= 23) this.checkSelfPermission(permission) else PackageManager.PERMISSION_GRANTED
    val callingPermission = this.checkCallingOrSelfPermission(permission)
    // Requiring both checks means the app itself must hold the permission. The calling-or-self
    // check alone also passes when only an IPC caller holds it.
    return selfPermission == PackageManager.PERMISSION_GRANTED && callingPermission == PackageManager.PERMISSION_GRANTED
}

/**
 * Null, non-numeric and out-of-range text all give -1, as does "-1" itself. For example, "42"
 * gives 42 and "4.2" gives -1.
 */
fun String?.transformInt(): Int {
    var result = -1
    if (this != null) {
        try {
            val parsed = this.toIntOrNull()
            if (parsed != null) {
                result = parsed
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }
    return result
}

/**
 * JSON nulls and empty keys are skipped, arrays are stored as their JSON text and nested objects
 * stay JSONObject. For example, {"a":[1,2],"b":null} gives a="[1,2]", and invalid JSON yields an
 * empty map.
 */
fun String?.jsonToMap(): HashMap<String, Any> {
    if (isNullOrEmpty()) {
        return HashMap()
    }
    val map = HashMap<String, Any>()
    try {
        JSONObject(this).apply {
            this.keys().forEach {
                if (!it.isNullOrEmpty()) {
                    var value = opt(it)
                    if (JSONObject.NULL != value) {
                        if (value is JSONArray) {
                            value = value.toString()
                        }
                        map.put(it, value)
                    }
                }
            }
        }
    } catch (exception: Exception) {
        exception.printStackTrace()
    }
    return map
}
