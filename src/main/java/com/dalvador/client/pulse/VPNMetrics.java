package com.dalvador.client.pulse;

import android.os.SystemClock;

import androidx.annotation.Keep;

import com.dalvador.client.SavvyConnectApplication;

import app.device.PreferenceKey;

import app.time.PreferenceUtil;

import app.vpn.ConnectionTimeTracker;

/**
 * This class contains metrics that model the VPN connectivity history of the
 * application for a given installation on a device.
 * <p>
 */
@Keep
public class VPNMetrics {
    private long most_recent_reboot_secs;
    private long most_recent_app_start_time_secs;
    private int vpn_connect_count;
    private String vpn_connection_status;
    private long most_recent_connect_time_secs;
    private long bytes_sent;
    private long bytes_received;

    public VPNMetrics getVPNMetrics() {
        long now = System.currentTimeMillis();
        // SystemClock.elapsedRealtime counts time since boot including deep sleep, so this holds
        // seconds since the last boot.
        most_recent_reboot_secs = SystemClock.elapsedRealtime() / 1000;

        // A missing start time defaults to "0", which makes the elapsed value seconds since the
        // epoch. Non-numeric text throws NumberFormatException. Example: now 900000 ms and start
        // 300000 ms give 600.
        long appStartTimeMillis = Long.parseLong(PreferenceUtil.getString(
                SavvyConnectApplication.getAppContext(), PreferenceKey.KEY_APP_START_TIME, "0"));
        most_recent_app_start_time_secs = (now - appStartTimeMillis) / 1000;

        vpn_connect_count = ConnectionTimeTracker.getConnectionCount();
        vpn_connection_status = SavvyConnectApplication.getConnectionTimeTracker().getConnectionStatus();
        most_recent_connect_time_secs = (now -
                SavvyConnectApplication.getConnectionTimeTracker().getLastConnectTime()) / 1000;
        bytes_sent = ConnectionTimeTracker.getBytesOut();
        bytes_received = ConnectionTimeTracker.getBytesIn();

        return this;
    }
}
