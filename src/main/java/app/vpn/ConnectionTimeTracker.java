/*
 * Keeps VPN connection statistics in static state fed from two sides: onConnectionLevel counts
 * connections and marks when the current one began, while onTrafficSample, called by OpenVPN's
 * status log for each byte count, stores the totals and posts them and the elapsed time to
 * LiveData. Both hold the class lock, so a level change and a sample never interleave. Once any
 * other level arrives the duration stops growing and keeps its last value until the next connect
 * resets it to 0.
 */
package app.vpn;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalvador.client.openvpn.core.ConnectionLevel;
import com.dalvador.client.openvpn.core.LuthNetworkService;
import com.dalvador.client.openvpn.core.StatusLog;

/**
 * The VPN's connection history for the status screen and the pulse report: how often it
 * connected, since when, and the bytes OpenVPN counted on the current connection. The live values
 * start at 0, never null. The one instance (the Application's connection time tracker) listens to the
 * byte counts.
 */
public class ConnectionTimeTracker implements StatusLog.ByteCountListener {
    private static final MutableLiveData<Long> bytesIn = new MutableLiveData<>(0L);
    private static final MutableLiveData<Long> bytesOut = new MutableLiveData<>(0L);
    private static final MutableLiveData<Long> duration = new MutableLiveData<>(0L);
    private static int connectionCount;
    private static long lastConnectTime;
    /**
     * -1 marks "not connected"; any value of 0 or more is the wall-clock start of the current
     * connection.
     */
    private static long connectedSince = -1;
    private static long lastBytesIn;
    private static long lastBytesOut;

    public ConnectionTimeTracker() {
        StatusLog.addByteCountListener(this);
    }

    public static LiveData<Long> getBytesInLiveData() {
        return bytesIn;
    }

    public static LiveData<Long> getBytesOutLiveData() {
        return bytesOut;
    }

    /** Milliseconds connected, up to the last byte count while connected. */
    public static LiveData<Long> getDurationLiveData() {
        return duration;
    }

    public static int getConnectionCount() {
        return connectionCount;
    }

    public static long getBytesIn() {
        return lastBytesIn;
    }

    public static long getBytesOut() {
        return lastBytesOut;
    }

    /**
     * Each step into LEVEL_CONNECTED counts as a connection and starts its duration; any other
     * level ends it.
     */
    public static synchronized void onConnectionLevel(ConnectionLevel level) {
        // Two CONNECTED reports in a row count as one connection; after any other level, the next
        // CONNECTED counts again and restarts the duration.
        if (level == ConnectionLevel.LEVEL_CONNECTED && connectedSince < 0) {
            connectionCount++;
            lastConnectTime = System.currentTimeMillis();
            connectedSince = lastConnectTime;
            duration.postValue(0L);
        } else if (level != ConnectionLevel.LEVEL_CONNECTED) {
            connectedSince = -1;
        }
    }

    @Override
    public void onTrafficSample(long in, long out, long diffIn, long diffOut) {
        synchronized (ConnectionTimeTracker.class) {
            lastBytesIn = in;
            lastBytesOut = out;
            // postValue may be called from any thread; the plain fields hold the totals at once,
            // while observers get them only when the main thread runs.
            bytesIn.postValue(in);
            bytesOut.postValue(out);
            if (connectedSince >= 0) {
                // Elapsed time is measured only at samples, e.g. a sample 90000 ms after
                // connecting posts 90000; without traffic samples the shown duration does not
                // advance.
                duration.postValue(System.currentTimeMillis() - connectedSince);
            }
        }
    }

    /** The name of the VPN service's last connection level. */
    public String getConnectionStatus() {
        return LuthNetworkService.getLastLevel().name();
    }

    /** When the VPN last connected, in epoch milliseconds; 0 when it never did. */
    public long getLastConnectTime() {
        return lastConnectTime;
    }
}
