/*
 * Maps the active connection to a label. It returns NONE when no network is connected and WIFI for
 * the Wi-Fi type. Otherwise it picks a generation from the mobile subtype.
 */
package com.pingan.paphone.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetWorkUtil {

    /**
     * 当前网络类型：WIFI、2G、3G、4G、5G，无网络时为 NONE
     */
    public static String getNetworkClass(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null result means there is no active network, and a network that exists but is not
        // connected is treated the same way.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // A subtype the system reports as unknown gives UNKNOWN, not a generation.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "UNKNOWN";
            // Every subtype not listed above falls through to here, for example NETWORK_TYPE_UMTS
            // or NETWORK_TYPE_HSPA, so they all report 3G.
            default:
                return "3G";
        }
    }
}
