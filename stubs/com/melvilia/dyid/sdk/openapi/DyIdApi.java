/*
 * Replacement for the maker's device-identity module (com.melvilia.dyid.sdk.openapi.DyIdApi): the
 * risk checks read the device's own state; register stands in for the module's device-identity
 * event, which has no result.
 */
package com.melvilia.dyid.sdk.openapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public class DyIdApi {

    private static final DyIdApi API = new DyIdApi();

    public static DyIdApi getApi() {
        return API;
    }

    /**
     * True when any network is a VPN.
     */
    public boolean checkVPN(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when an HTTP proxy is set, through the system properties or the network's proxy.
     */
    public boolean isWifiProxy(Context context) {
        String host = System.getProperty("http.proxyHost");
        if (TextUtils.isEmpty(host)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ProxyInfo proxy = cm == null ? null : cm.getDefaultProxy();
            host = proxy == null ? null : proxy.getHost();
        }
        return !TextUtils.isEmpty(host);
    }

    /**
     * True when USB debugging is switched on.
     */
    public boolean enableAdb(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    public void register() {
        Log.i("dyid", "register");
    }
}
