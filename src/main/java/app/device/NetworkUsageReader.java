/*
 * Builds per-app network byte totals for a fixed time window from the platform's network
 * statistics service. The constructor fixes the window and gets the stats manager only on Android
 * M or later. queryNetworkUsage then makes two passes over the per-UID buckets, mobile first and
 * Wi-Fi second. accumulateBucket maps each bucket to a package name and folds it into one
 * NetworkUsage entry per name, so a package seen in both passes ends with its mobile and Wi-Fi
 * counters filled in the same object.
 */
package app.device;

import android.annotation.SuppressLint;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import usage.NetworkUsage;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;

public class NetworkUsageReader {

    @SuppressWarnings({"FieldCanBeLocal"})
    private final long startTime;
    @SuppressWarnings("FieldCanBeLocal")
    private final long endTime;
    private NetworkStatsManager networkStatsManager;


    /**
     * startTime and endTime go unchanged to queryDetails, which reads them as epoch milliseconds.
     */
    public NetworkUsageReader(Context context, long startTime, long endTime) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            networkStatsManager = (NetworkStatsManager) context.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);

        this.startTime = startTime;
        this.endTime = endTime;
    }

    //type: 0 2g/3g, 1 wifi
    private NetworkUsage accumulateBucket(String uidPackageName, int type, NetworkStats.Bucket bucket,
                                                                  Map<String, NetworkUsage> map) {
        final NetworkUsage networkUsage;
        // An existing entry is reused, so later buckets for the same package add to its counters.
        // If several UIDs resolve to the same name, they share one entry, which keeps the UID of
        // the first bucket seen.
        if (map.containsKey(uidPackageName)) {
            networkUsage = map.get(uidPackageName);
            if (networkUsage==null)
                return null;
        } else {
            networkUsage = new NetworkUsage();
            networkUsage.setPackageName(uidPackageName);
            networkUsage.setUid(bucket.getUid());
        }

        // Any other type leaves the counters unchanged but still returns the entry.
        if (type==TYPE_MOBILE) {
            networkUsage.addMobileRxBytes(bucket.getRxBytes());
            networkUsage.addMobileTxBytes(bucket.getTxBytes());
        }
        else if (type==TYPE_WIFI) {
            networkUsage.addWifiRxBytes(bucket.getRxBytes());
            networkUsage.addWifiTxBytes(bucket.getTxBytes());
        }

        return networkUsage;
    }

    private String getSubscriberId2(Context context, int networkType) {
        @SuppressLint("HardwareIds") String subscriberId2 = null;
        // A subscriber ID is looked up only for mobile queries below Android Q. Any failure, such
        // as a SecurityException from getSubscriberId, is swallowed and yields null, and that null
        // goes straight to queryDetails.
        if (networkType == ConnectivityManager.TYPE_MOBILE
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                @SuppressLint({"HardwareIds", "MissingPermission"})
                String temp = telephonyManager.getSubscriberId();
                subscriberId2 = temp;
            } catch (Exception ignored) {
            }
        }
        return subscriberId2;
    }

    public Map<String, NetworkUsage> queryNetworkUsage(Context context) {
        Map<String, NetworkUsage> map = new HashMap<>();
        NetworkStats.Bucket bucket;
        NetworkStats networkStats = null;
        // Below SDK M there is no manager, and so no usage to read.
        if (networkStatsManager == null)
            return map;
        try {

            networkStats = networkStatsManager.queryDetails(TYPE_MOBILE, getSubscriberId2(context, TYPE_MOBILE), startTime, endTime);
            bucket = new NetworkStats.Bucket();
            final PackageManager pm = context.getPackageManager();
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                final int uid = bucket.getUid();

                // Buckets whose UID has no package name are skipped and never counted.
                String uidPackageName = pm.getNameForUid(uid);
                if (uidPackageName == null)
                    continue;

                NetworkUsage networkUsage = accumulateBucket(uidPackageName, TYPE_MOBILE, bucket, map);
                // Putting an existing entry back changes nothing; for a new entry, this put is
                // what inserts it.
                map.put(uidPackageName, networkUsage);

            }

        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            // The mobile cursor is closed here, before networkStats is reassigned for the Wi-Fi
            // pass.
            if (networkStats != null)
                networkStats.close();
        }

        try {

            networkStats = networkStatsManager.queryDetails(TYPE_WIFI, getSubscriberId2(context, TYPE_WIFI), startTime, endTime);
            bucket = new NetworkStats.Bucket();
            final PackageManager pm = context.getPackageManager();
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                final int uid = bucket.getUid();

                String uidPackageName = pm.getNameForUid(uid);
                if (uidPackageName == null)
                    continue;

                NetworkUsage networkUsage = accumulateBucket(uidPackageName, TYPE_WIFI, bucket, map);
                map.put(uidPackageName, networkUsage);

            }
            networkStats.close();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return map;
    }

}
