/*
 * Reads the active network's capabilities from ConnectivityManager to tell whether the device is
 * online and whether that link is WiFi. A missing manager, active network or capabilities object
 * counts as offline.
 */
package com.dorralor.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/* 网络状态判断：在线 / 离线 / WiFi。 */
public final class NetworkStatus {
    private NetworkStatus() {}

    public static boolean isOnline(Context ctx) {
        NetworkCapabilities cap = caps(ctx);
        if (cap == null) return false;
        // Online means only that the active network uses one of these four transports.
        // Reachability is not otherwise checked.
        return cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    public static boolean isWifi(Context ctx) {
        NetworkCapabilities cap = caps(ctx);
        return cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** 在线但非 WiFi。 */
    public static boolean isCellularOnly(Context ctx) {
        // Ethernet or VPN without WiFi also returns true here, not only cellular.
        return isOnline(ctx) && !isWifi(ctx);
    }

    private static NetworkCapabilities caps(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        Network net = cm.getActiveNetwork();
        if (net == null) return null;
        return cm.getNetworkCapabilities(net);
    }
}
