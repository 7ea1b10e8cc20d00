package com.dalvador.client.openvpn.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalvador.client.SavvyConnectApplication;

/**
 * The network the device is on now, for the reports.
 */
public class NetworkStatus {
    /**
     * The type name of the connected network (e.g. "WIFI", "MOBILE"), or null when there is none.
     */
    public static String getCurrentMedia() {
        ConnectivityManager cm = (ConnectivityManager) SavvyConnectApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getTypeName() : null;
    }
}
