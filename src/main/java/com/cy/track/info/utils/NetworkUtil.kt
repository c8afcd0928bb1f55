/*
 * Reads facts about the device's network for the SDK: the wlan0 MAC address, a local IP address,
 * carrier name and country, a ping delay and the current kind of connection. It keeps no state, so
 * each call asks NetworkInterface, ConnectivityManager, TelephonyManager or a new ping process
 * again. getNetworkType checks isEthernetConnected first, then getActiveNetworkInfo, and maps the
 * answer onto the nested NetworkType enum. Several lookups catch exceptions and return a fallback
 * such as "Unknown", "UNKNOWN", an empty string or NetworkType.UNKNOWN instead of throwing.
 */
package com.cy.track.info.utils

import android.Manifest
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
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object NetworkUtil {
    /**
     * isTimeoutMessage looks for these substrings, and the match is case-sensitive.
     */
    const val TIMEOUT_MESSAGE = "timeout"
    const val TIMED_OUT_MESSAGE = "timed out"

    /**
     * Returns the hardware address of the first interface named wlan0 that has one, as
     * colon-separated upper-case hex, or "Unknown" when there is none or enumeration throws.
     */
    fun getWlanMacAddress(): String {
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in all) {
                // The name match ignores case, and every other interface is skipped.
                if (!"wlan0".equals(networkInterface.name, true)) continue

                // A null or empty hardware address moves on to the next interface instead of
                // returning an empty string.
                val macBytes = networkInterface.hardwareAddress ?: continue
                if (macBytes.isEmpty()) continue

                val macAddress = StringBuilder()
                for (b in macBytes) {
                    // Each byte becomes two hex digits and a colon, so bytes 0x0A, 0xB1 give
                    // "0A:B1:", and the trailing colon is then removed.
                    macAddress.append(String.format("%02X:",b))
                }

                if (macAddress.isNotEmpty()) {
                    macAddress.deleteCharAt(macAddress.length - 1)
                }

                return macAddress.toString()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return "Unknown"
    }


    // Parses the ping output; lines without "avg" reset the result to 900.
    fun pingDelay(ip: String?): Long {
        Log.d("NetworkUtil", "ping: : ip:$ip")
        var totalTime: Long = 0
        try {

            // Sends one echo request (-c 1) and waits at most one second (-W 1) for the reply.
            var process = Runtime.getRuntime().exec("ping -c " + 1 + " -W " + 1 + " " + ip)
            var reader = BufferedReader(InputStreamReader(process.inputStream))
            while (true) {
                val line = reader.readLine()
                if (line == null) {
                    Log.d("NetworkUtil", "ping: delay:$totalTime")
                    return totalTime
                }
                if (line.contains("packet loss")) {
                    val first: Int = line.indexOf("received", 0, false)
                    val second: Int = line.indexOf("%", 0, false)
                }
                if (line.contains("avg")) {
                    // The search starts at index 20, which skips the "min/avg/max/mdev" labels.
                    // For "rtt min/avg/max/mdev = 12.345/13.5/14.0/0.1 ms" the first slash follows
                    // the min value, the next dot lies inside the avg value, and the substring
                    // "13" becomes 13.
                    val first: Int = line.indexOf("/", 20, false)
                    val second: Int = line.indexOf(".", first, false)
                    // Only the whole-millisecond part of avg is kept, and the fraction is dropped.
                    totalTime = line.substring(first + 1, second).toLong()
                } else {
                    totalTime = 900
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return totalTime
    }

    /**
     * An empty message gives false. "Connection timed out" gives true, but "Timeout" does not,
     * because the check is case-sensitive.
     */
    fun isTimeoutMessage(message: String): Boolean {
        return !TextUtils.isEmpty(message) && (message.contains(TIMEOUT_MESSAGE) || message.contains(TIMED_OUT_MESSAGE))
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun getActiveNetworkInfo(context: Context): NetworkInfo? {
        val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo
    }

    fun getOperatorName(context: Context): String {
        var operatorName : String = ""
        try {
            val telephonyManager: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // If the telephony service throws, the result stays an empty string.
            operatorName = telephonyManager.networkOperatorName
        } catch (ex:Exception) {
            operatorName = ""
        }
        return operatorName
    }

    fun isNetworkDisconnected(context: Context): Boolean {
        val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val mobNetInfo: NetworkInfo? = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        val wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        // True when neither mobile nor Wi-Fi is connected; a type the device lacks (null) counts
        // as not connected.
        return (mobNetInfo == null || !mobNetInfo.isConnected) && (wifiNetInfo == null || !wifiNetInfo.isConnected)
    }

    fun getCountryCode(context: Context): String {
        val telephonyManager: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Upper-cased without locale rules, e.g. "us" becomes "US".
        return telephonyManager.networkCountryIso.uppercase(Locale.ROOT)
    }

    /**
     * Scans every address on every interface and overwrites ipAddress on each match, so the last
     * qualifying address wins. It returns "UNKNOWN" when nothing matches or enumeration throws.
     */
    fun getIpAddress(isIpv6: Boolean = false, ignoreSiteLocalAddress: Boolean = false): String {
        var ipAddress = "UNKNOWN"
        try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces.hasMoreElements()) {
                val addresses = networkInterfaces.nextElement().inetAddresses
                while (addresses.hasMoreElements()) {
                    val inetAddress = addresses.nextElement()
                    if (!inetAddress.isLoopbackAddress) {
                        // With ignoreSiteLocalAddress false, every non-loopback address of the
                        // requested family qualifies. With it true, only site-local ones (for
                        // example 192.168.x.x or 10.x.x.x) go through this branch.
                        if (!ignoreSiteLocalAddress || inetAddress.isSiteLocalAddress) {
                            if (isIpv6) {
                                // Drops the scope suffix, so "fe80::1%wlan0" becomes "fe80::1".
                                if (inetAddress is Inet6Address) ipAddress = inetAddress.hostAddress?.substringBefore('%') ?: "UNKNOWN"
                            } else {
                                if (inetAddress is Inet4Address) ipAddress = inetAddress.hostAddress ?: "UNKNOWN"
                            }
                        } else {
                            if (isIpv6) {
                                if (inetAddress is Inet6Address) ipAddress = inetAddress.hostAddress?.substringBefore('%') ?: "UNKNOWN"
                            } else {
                                if (inetAddress is Inet4Address) ipAddress = inetAddress.hostAddress ?: "UNKNOWN"
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {

            e.printStackTrace()
        }
        return ipAddress
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun getNetworkType(context: Context): NetworkType {
        return try {
            // Ethernet is checked before the active network, so a connected or connecting Ethernet
            // link reports ETHERNET even when Wi-Fi is the active network.
            if (isEthernetConnected(context)) {
                NetworkType.ETHERNET
            } else {
                val networkInfo = getActiveNetworkInfo(context)
                // A missing active network, or one that is not available, gives NO.
                if (networkInfo?.isAvailable == true) {
                    if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                        NetworkType.WIFI
                    } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                        when (networkInfo.subtype) {
                            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> NetworkType.MOBILE_2G // 2G
                            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetworkType.MOBILE_3G // 3G
                            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkType.MOBILE_4G // 4G
                            TelephonyManager.NETWORK_TYPE_NR -> NetworkType.MOBILE_5G // 5G
                            else -> {
                                // For subtype codes not listed above, a few subtype names still
                                // count as 3G, and anything else is UNKNOWN.
                                val subtypeName = networkInfo.subtypeName
                                if (subtypeName.equals("TD-SCDMA", true) || subtypeName.equals("WCDMA", true) || subtypeName.equals("CDMA2000", true)) NetworkType.MOBILE_3G else NetworkType.UNKNOWN
                            }
                        }
                    } else {
                        NetworkType.UNKNOWN
                    }
                } else {
                    NetworkType.NO
                }
            }
        } catch (ignored: Exception) {
            // Any failure, such as a missing permission, gives UNKNOWN rather than NO.
            NetworkType.UNKNOWN
        }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        // Uses the application context, so passing an Activity does not tie the service lookup to
        // it.
        val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = manager.activeNetworkInfo
        return networkInfo != null && networkInfo.isAvailable
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun isEthernetConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) ?: return false
        val state = networkInfo.state ?: return false
        // CONNECTING also counts, so a link that is still coming up already reads as Ethernet.
        return state === NetworkInfo.State.CONNECTED || state === NetworkInfo.State.CONNECTING
    }

    /**
     * NO means that getNetworkType found no available active network. UNKNOWN covers unmatched
     * types and errors.
     */
    enum class NetworkType {
        ETHERNET, WIFI, MOBILE_5G, MOBILE_4G, MOBILE_3G, MOBILE_2G, UNKNOWN, NO
    }
}
