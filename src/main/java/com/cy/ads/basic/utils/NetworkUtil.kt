/*
 * Stateless helpers that read the device's network and telephony state: the local IP, the wlan0
 * MAC, connectivity and Ethernet checks, operator and country, a shell ping delay and
 * timeout-message detection. No state is kept between calls, so each call looks up its system
 * service again. getNetworkType builds on two other helpers here: it checks isEthernetConnected
 * first and then classifies getActiveNetworkInfo by type and mobile subtype. Several methods are
 * annotated as needing ACCESS_NETWORK_STATE.
 */
package com.cy.ads.basic.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import androidx.annotation.RequiresPermission
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object NetworkUtil {

    /**
     * 内网IP地址
     */
    fun getIpAddress(isIpv6: Boolean = false): String? {
        try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces.hasMoreElements()) {
                val networkInterface = networkInterfaces.nextElement()
                val inetAddresses = networkInterface.inetAddresses
                while (inetAddresses.hasMoreElements()) {
                    val inetAddress = inetAddresses.nextElement()
                    // Returns the first non-loopback site-local address of the asked family
                    // (IPv6 or IPv4) in interface order, or null when there is none or
                    // enumeration throws.
                    if (!inetAddress.isLoopbackAddress) {
                        if (inetAddress.isSiteLocalAddress && isIpv6 == (inetAddress is Inet6Address)) {
                            return inetAddress.hostAddress
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    fun getActiveNetworkInfo(context: Context): NetworkInfo? {
        // The result is null when there is no default network, and getNetworkType treats that as
        // NetworkType.NO.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo
    }

    /**
     * 获取mac地址 (wlan0)
     */
    fun getMacAddress(): String {
        // The interface name is matched to wlan0 ignoring case; a null or empty hardware address
        // is skipped, and "Unknown" is returned when no interface yields bytes or enumeration
        // throws.
        try {
            val interfaces: List<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in interfaces) {
                if ("wlan0".equals(nif.name, true)) {
                    val macBytes: ByteArray =
                        nif.hardwareAddress ?: continue
                    if (macBytes.isEmpty()) continue
                    val macBuilder = StringBuilder()
                    for (macByte in macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon, so the bytes
                        // 0x0A and 0xFF build "0A:FF:".
                        macBuilder.append(String.format("%02X:", macByte))
                    }
                    if (macBuilder.isNotEmpty()) {
                        // Removes the trailing colon, turning "0A:FF:" into "0A:FF".
                        macBuilder.deleteCharAt(macBuilder.length - 1)
                    }
                    return macBuilder.toString()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "Unknown"
    }


    /**
     * 超时错误关键字
     */
    const val TIMED_OUT_KEYWORD = "timed out"

    /**
     * 超时错误关键字
     */
    const val TIMEOUT_KEYWORD = "timeout"

    /**
     * 是否是超时错误
     */
    fun isTimeoutError(message: String): Boolean {
        // The match is a case-sensitive substring test: "Read timed out" and "connect timeout"
        // give true, "Timeout" with a capital T gives false, and an empty message gives false.
        return !TextUtils.isEmpty(message) && (message.contains(TIMEOUT_KEYWORD) || message.contains(
            TIMED_OUT_KEYWORD))
    }

    /**
     * Runs the system ping through the shell and reads its output until the process closes it; the
     * result stays 0 when starting or reading the process throws an IOException.
     */
    fun pingDelay(ip: String?): Long {
        Log.d("NetworkUtil", "ping: : ip:$ip")
        var delay: Long = 0
        try {
            // -c 1 sends a single echo request and -W 1 waits at most one second for its reply.
            val process = Runtime.getRuntime()
                .exec("ping -c 1 -W 1 $ip")
            val input = BufferedReader(
                InputStreamReader(process.inputStream)
            )
            while (true) {
                val line = input.readLine() ?: break
                if (line.contains("packet loss")) {
                    val packets = line.indexOf("received", 0)
                    val percent = line.indexOf("%", 0)
                }
                if (line.contains("avg")) {
                    val separator = "/"
                    // The search for the slash starts at index 20. For "rtt min/avg/max/mdev =
                    // 12.345/15.678/20.1/2.0 ms" this finds the slash at 29, and the next dot is
                    // at 32, so substring(30, 32) gives "15" and the delay becomes 15 ms.
                    val startPos = line.indexOf(separator, 20)
                    val endPos = line.indexOf(".", startPos)
                    val ms = line.substring(startPos + separator.length, endPos)
                    delay = ms.toLong()
                } else {
                    delay = 900
                }
            }
            input.close()
            // The process is destroyed only after its output has been read to the end.
            process.destroy()
            Log.d("NetworkUtil", "ping: delay:$delay")
            return delay
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return delay
    }

    /**
     * 运营商
     */
    fun getOperatorName(context: Context): String {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.networkOperatorName
    }

    /**
     * 是否为断网状态
     */
    fun isNetworkDisconnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        val wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        // True only when Wi-Fi info exists and neither Wi-Fi nor mobile is connected; a device
        // without a mobile radio (null mobile info) counts as mobile not connected.
        return if (mobileInfo == null || !mobileInfo.isConnected) {
            if (wifiInfo != null && !wifiInfo.isConnected) {
                true
            } else false
        } else false
    }


    /**
     * 国家编码
     */
    fun getCountryCode(context: Context): String {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Locale.ROOT keeps the upper-casing independent of the device language, so "cn" becomes
        // "CN"; an empty ISO code stays empty.
        return telephonyManager.networkCountryIso.uppercase(Locale.ROOT)
    }

    /**
     * NO means there is no available active network; UNKNOWN means a network is present but its
     * type or mobile subtype was not classified.
     */
    enum class NetworkType {
        ETHERNET,
        WIFI,
        MOBILE_5G,
        MOBILE_4G,
        MOBILE_3G,
        MOBILE_2G,
        UNKNOWN,
        NO
    }

    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    fun getNetworkType(context: Context): NetworkType {
        // Ethernet is checked before the active network because the type checks below only tell
        // Wi-Fi from mobile, so an active Ethernet network would otherwise fall through to
        // UNKNOWN.
        if (isEthernetConnected(context)) {
            return NetworkType.ETHERNET
        }
        val networkInfo = getActiveNetworkInfo(context)
        if (networkInfo != null && networkInfo.isAvailable) {
            if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI
            } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                return when (networkInfo.subtype) {
                    TelephonyManager.NETWORK_TYPE_NR -> NetworkType.MOBILE_5G
                    // IWLAN is grouped with LTE as 4G.
                    TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkType.MOBILE_4G
                    TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetworkType.MOBILE_3G
                    TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_GSM, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_CDMA -> NetworkType.MOBILE_2G
                    else -> {
                        // Subtypes outside these lists fall back to the subtype name: WCDMA,
                        // TD-SCDMA or CDMA2000 in any case gives MOBILE_3G, and any other name,
                        // including a null one, gives UNKNOWN.
                        val _strSubTypeName = networkInfo.getSubtypeName() ?: ""
                        if (_strSubTypeName.equals("TD-SCDMA", ignoreCase = true) || _strSubTypeName.equals(
                                "WCDMA",
                                ignoreCase = true
                            ) || _strSubTypeName.equals("CDMA2000", ignoreCase = true)
                        ) {
                            return NetworkType.MOBILE_3G
                        } else {
                            // This is the value of the when expression, so it is what the
                            // enclosing return gives back.
                            NetworkType.UNKNOWN
                        }

                    }
                }
            } else {
                // Any active network type other than Wi-Fi or mobile is reported as UNKNOWN.
                return NetworkType.UNKNOWN
            }
        } else {
            return NetworkType.NO
        }
    }


    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable
    }

    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    fun isEthernetConnected(context: Context): Boolean {
        val connectivity =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET)
        if (info != null) {
            val state = info.state
            // CONNECTING counts as well, so an Ethernet link that is still coming up already makes
            // getNetworkType return ETHERNET.
            if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                return true
            }
        }
        return false
    }



}
