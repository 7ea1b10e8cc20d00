package com.dalvador.client.openvpn.core;

import com.dalvador.client.SavvyConnectApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The VPN's status log: the OpenVPN process's messages, the state names it reports (and the app's
 * own reasons, used as keys for the status screen's messages) and its byte counts.
 */
public class StatusLog {
    private static final Logger LOG = LoggerFactory.getLogger(StatusLog.class);

    // OpenVPN's state names, as its management interface reports them
    public static final String STATE_RESOLVE = "RESOLVE";
    public static final String STATE_TCP_CONNECT = "TCP_CONNECT";
    public static final String STATE_WAIT = "WAIT";
    public static final String STATE_AUTH = "AUTH";
    public static final String STATE_GET_CONFIG = "GET_CONFIG";
    public static final String STATE_ASSIGN_IP = "ASSIGN_IP";
    public static final String STATE_ADD_ROUTES = "ADD_ROUTES";
    public static final String STATE_RECONNECTING = "RECONNECTING";

    // The app's own reasons
    public static final String STATE_ERROR_DOWNLOADING_CERT = "ERROR_DOWNLOADING_CERT";
    public static final String VPN_PERMISSION_REVOKED = "VPN_PERMISSION_REVOKED";
    public static final String USER_DECLINED_VPN_ACCESS = "USER_DECLINED_VPN_ACCESS";
    public static final String VPN_CONNECTION_LOST = "VPN_CONNECTION_LOST";

    /**
     * Hears the byte counts: totals since OpenVPN (re)connected and the change since the last
     * sample.
     */
    public interface ByteCountListener {
        void onTrafficSample(long in, long out, long diffIn, long diffOut);
    }

    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static long lastBytesIn;
    private static long lastBytesOut;

    /**
     * The level of an OpenVPN state name; names that are not OpenVPN's give UNKNOWN_LEVEL.
     */
    static ConnectionLevel getLevel(String state) {
        switch (state) {
            case "CONNECTING":
            case STATE_WAIT:
            case STATE_RECONNECTING:
            case STATE_RESOLVE:
            case STATE_TCP_CONNECT:
                return ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
            case STATE_AUTH:
            case STATE_GET_CONFIG:
            case STATE_ASSIGN_IP:
            case STATE_ADD_ROUTES:
            case "AUTH_PENDING":
                return ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED;
            case "CONNECTED":
                return ConnectionLevel.LEVEL_CONNECTED;
            case "DISCONNECTED":
            case "EXITING":
                return ConnectionLevel.LEVEL_NOTCONNECTED;
            default:
                return ConnectionLevel.UNKNOWN_LEVEL;
        }
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    /**
     * OpenVPN's totals start again at 0 when it reconnects; the change is then the new total.
     */
    static synchronized void updateByteCount(long in, long out) {
        long diffIn = in >= lastBytesIn ? in - lastBytesIn : in;
        long diffOut = out >= lastBytesOut ? out - lastBytesOut : out;
        lastBytesIn = in;
        lastBytesOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.onTrafficSample(in, out, diffIn, diffOut);
        }
    }

    public static void logInfo(String message) {
        LOG.info(message);
    }

    public static void logInfo(int resId, Object... args) {
        LOG.info(SavvyConnectApplication.getAppContext().getString(resId, args));
    }

    public static void logWarning(String message) {
        LOG.warn(message);
    }

    public static void logError(String message) {
        LOG.error(message);
    }

    public static void logException(Exception e) {
        LOG.error(String.format("logException '%s'", e), e);
    }
}
