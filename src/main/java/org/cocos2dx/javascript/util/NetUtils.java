/*
 * Classifies the active network by its transport and, for cellular networks, by the telephony data
 * network type, and returns a single label string.
 */
package org.cocos2dx.javascript.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

/**
 * Names the active network: "Wifi", "2G", "3G", "4G", "5G", "Mobile" (another cellular type),
 * "Other" or "None".
 */
public class NetUtils {
    /**
     * Only lint's missing-permission warning is suppressed. At run time the connectivity calls
     * still need ACCESS_NETWORK_STATE.
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both give null capabilities,
        // and so "None".
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return "None";
        }
        // Wi-Fi is checked first, so a network that reports both Wi-Fi and cellular transports
        // counts as "Wifi".
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "Wifi";
        }
        // Any other transport, such as Ethernet, gives "Other" without asking the telephony
        // service.
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "Other";
        }
        int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        try {
            type = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDataNetworkType();
        } catch (SecurityException ignored) {
            // reading the type needs READ_PHONE_STATE; without it the network is only "Mobile"
        }
        // Radio types are grouped by generation, e.g. HSPAP gives "3G" and LTE gives "4G". Types
        // not listed, such as IWLAN or UNKNOWN, fall through to "Mobile".
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "Mobile";
        }
    }
}
