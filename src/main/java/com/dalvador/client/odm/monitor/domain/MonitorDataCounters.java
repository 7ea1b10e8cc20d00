/*
 * Takes a snapshot of the device-wide byte counters at construction time and splits mobile traffic
 * from everything else, which is counted as Wi-Fi by subtraction. Gson writes the four counts
 * under snake_case keys, and two snapshots are equal only when all four counts match.
 */
package com.dalvador.client.odm.monitor.domain;

import android.net.TrafficStats;

import androidx.annotation.Keep;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

@Keep
public class MonitorDataCounters {
    @SerializedName("wwan_sent")
    private final long wwanSent;
    @SerializedName("wwan_received")
    private final long wwanReceived;
    @SerializedName("wifi_sent")
    private final long wifiSent;
    @SerializedName("wifi_received")
    private final long wifiReceived;

    public MonitorDataCounters() {
        wwanSent = TrafficStats.getMobileTxBytes(); //通过移动网络发送的总字节数
        wwanReceived = TrafficStats.getMobileRxBytes(); //通过移动网络接收的总字节数

        // Wi-Fi is derived as total minus mobile, so any non-mobile interface counts here too; for
        // example, a total of 10,000 sent bytes with 3,000 mobile sent bytes gives wifiSent 7,000.
        wifiSent = TrafficStats.getTotalTxBytes() - wwanSent; //WIFI发送字节数
        wifiReceived = TrafficStats.getTotalRxBytes() - wwanReceived; //WIFI接收字节数
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MonitorDataCounters counters = (MonitorDataCounters) obj;
        return wwanSent == counters.wwanSent &&
                wwanReceived == counters.wwanReceived &&
                wifiSent == counters.wifiSent &&
                wifiReceived == counters.wifiReceived;
    }

    public long getWifiReceived() {
        return wifiReceived;
    }

    public long getWifiSent() {
        return wifiSent;
    }

    public long getWwanReceived() {
        return wwanReceived;
    }

    public long getWwanSent() {
        return wwanSent;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal snapshots always produce
        // equal hash codes.
        return Objects.hash(wwanSent, wwanReceived, wifiSent, wifiReceived);
    }
}
