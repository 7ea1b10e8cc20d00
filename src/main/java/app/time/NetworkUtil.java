/*
 * Answers connectivity questions about the active network only, as ConnectivityManager reports it,
 * so a connected but inactive network counts as disconnected.
 */
package app.time;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtil {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkUtil.class);

    /**
     * Returns null when the connectivity service is unavailable or no network is active; the
     * checks below treat both cases as disconnected.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        LOG.info("isConnected START");
        boolean result;
        NetworkInfo currentNetworkInfo = getActiveNetworkInfo(context);
        // Logs the network description before the result and the result after it, both at INFO, on
        // every call.
        String logString = (currentNetworkInfo == null) ? "NULL" : currentNetworkInfo.toString();
        LOG.info(String.format("isConnected NetworkInfo currently '%s'", logString));
        result = (currentNetworkInfo != null) && (currentNetworkInfo.isConnected());
        LOG.info(String.format("isConnected NetworkInfo returning '%s'", result));
        return result;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo currentNetworkInfo = getActiveNetworkInfo(context);
        // True only if the active network is connected and is mobile, so a device on Wi-Fi returns
        // false here even when mobile data is up.
        return currentNetworkInfo != null &&
                currentNetworkInfo.isConnected() &&
                currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo currentNetworkInfo = getActiveNetworkInfo(context);
        return currentNetworkInfo != null &&
                currentNetworkInfo.isConnected() &&
                currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

}
