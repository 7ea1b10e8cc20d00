/*
 * Reads this app's usage-access grant and its standby bucket through one shared instance made at
 * class load; usage access is the inverse of the permission manager's "needed" check.
 */
package app.usage;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.dalvador.client.SavvyConnectApplication;

import app.permission.AppOpsPermissionChangeManager;

/**
 * What the system's usage statistics say about this app: whether it has usage access, and its
 * standby bucket.
 */
public class UsageStatsReader {
    private static final UsageStatsReader instance = new UsageStatsReader();

    public static UsageStatsReader getInstance() {
        return instance;
    }

    public boolean hasUsageAccess() {
        return !AppOpsPermissionChangeManager.isUsageStatsPermissionNeeded();
    }

    /**
     * The app standby bucket (UsageStatsManager.STANDBY_BUCKET_*), or -1 before Android 9.
     */
    public int getStandbyBucket() {
        // getAppStandbyBucket exists only from API 28, so older releases get the -1 marker instead
        // of a bucket constant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return -1;
        }
        UsageStatsManager usageStatsManager = (UsageStatsManager)
                SavvyConnectApplication.getAppContext().getSystemService(Context.USAGE_STATS_SERVICE);
        return usageStatsManager.getAppStandbyBucket();
    }
}
