/*
 * Shared helpers for converting between dp and px using the system display density, hashing
 * strings with MD5, checking permissions, turning JSON text into maps, parsing ints and formatting
 * byte counts. The density and screen-size values are read lazily from the system resources and
 * reused by the dp conversions. The Gson instance here is shared by toJson and parseJsonToMap.
 */
package com.cy.track.info.ext

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.LongSerializationPolicy
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adds 0.5 before truncating, so positive results round half up: 10 at density 2.75 gives 27.5 +
 * 0.5 = 28.
 */
fun Number.dp2px(): Int {
    val dp = toFloat()
    return (density * dp + 0.5f).toInt()
}

fun Number.px2dp(): Int {
    val px = toFloat()
    return (px / density + 0.5f).toInt()
}

/**
 * A mutable top-level var that any caller can replace, so its format is not fixed.
 */
var dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

/**
 * With LAZILY_PARSED_NUMBER, a number read into an untyped target such as Map<String, Any> keeps
 * its original text rather than becoming a Double. HTML characters such as < and & are written
 * unescaped.
 */
val gson: Gson = GsonBuilder()
    .disableHtmlEscaping()
    .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
    .setLongSerializationPolicy(LongSerializationPolicy.DEFAULT).create()

fun Any.toJson(): String {
    return gson.toJson(this)
}

/**
 * Each byte is masked to 0..255 and left-padded to two hex digits, giving 32 lowercase hex
 * characters. Any Throwable yields an empty string.
 */
fun String.md5(): String {
    return try {
        val messageDigest = MessageDigest.getInstance("MD5")
        val digest = messageDigest.digest(toByteArray(Charsets.UTF_8))
        val sb = StringBuffer()
        for (b in digest) {
            val unsignedByte = b.toInt() and 0xff
            var hexString = Integer.toHexString(unsignedByte)
            if (hexString.length < 2) {
                hexString = "0$hexString"
            }
            sb.append(hexString)
        }
        sb.toString()
    } catch (e: Throwable) {
        e.printStackTrace()
        ""
    }
}

/**
 * Both checks must return GRANTED. Below API 23 the first check is forced to DENIED, so the result
 * is always false there.
 */
fun Context.hasPermission(permission: String): Boolean {
    //检查应用是否获取某项权限
    val checkSelfPermission =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkSelfPermission(permission)
        } else {
            PackageManager.PERMISSION_DENIED
        }
    val checkCallingOrSelfPermission = checkCallingOrSelfPermission(permission)
    return checkSelfPermission == PackageManager.PERMISSION_GRANTED && checkCallingOrSelfPermission == PackageManager.PERMISSION_GRANTED
}

/**
 * Taken from system resources on first access and cached, so later display changes are not seen.
 */
val density: Float by lazy {
    Resources.getSystem().displayMetrics.density
}
val displayMetrics: DisplayMetrics by lazy {
    Resources.getSystem().displayMetrics
}
val screenWidthPixels: Float by lazy {
    Resources.getSystem().displayMetrics.widthPixels.toFloat()
}
val screenHeightPixels: Float by lazy {
    Resources.getSystem().displayMetrics.heightPixels.toFloat()
}
// Screen size in dp, guarding against a non-positive density
val screenWidthDensityPixels: Float by lazy {
    screenWidthPixels / (if (density <= 0F) 1F else density) + 0.5F
}
val screenHeightDensityPixels: Float by lazy {
    screenHeightPixels / (if (density <= 0F) 1F else density) + 0.5F
}
/**
 * Null or empty input returns an empty map. If the JSON is malformed, the constructor throws
 * before iteration and the map stays empty. Entries with empty keys or JSON null values are
 * dropped. Nested arrays are stored as their JSON text, while nested objects stay as JSONObject.
 */
fun String?.jsonToHashMap(): HashMap<String, Any> {
    val map = HashMap<String, Any>()
    if (this == null || this.isEmpty()) {
        return map
    }
    try {
        val jsonObject = JSONObject(this)
        val iterator = jsonObject.keys()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next.isNullOrEmpty()) {
                continue
            }
            val obj = jsonObject.opt(next)
            if (JSONObject.NULL != obj) {
                var value = obj
                if (obj is JSONArray) {
                    value = obj.toString()
                }
                map[next] = value
            }
        }
    } catch (error: Exception) {
        error.printStackTrace()
    }
    return map
}

/**
 * Returns -1 for null or non-integer text, which cannot be told apart from the input "-1".
 */
fun String?.transformInt():Int{
    var result = -1
    if(this!=null){
        try {
            result = this.toIntOrNull()?:-1
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    return result
}
fun String.parseJsonToMap(): Map<String, Any> {
    val type = object : TypeToken<Map<String, Any>>() {}.type
    return gson.fromJson(this, type)
}

fun Long.formatBytes(): String {
    if (this <= 0L) {
        return "0B"
    }
    val value = this
    val units = arrayOf("B", "kB", "MB", "GB", "TB")
    // The index is the integer part of log base 1024. For 1536, log10(1536)/log10(1024) ≈ 1.06 →
    // 1, which gives "1.5 kB".
    val digitGroups = (log10(value.toDouble()) / log10(1024.0)).toInt()
    return DecimalFormat("#,##0.##").format(value / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
}
