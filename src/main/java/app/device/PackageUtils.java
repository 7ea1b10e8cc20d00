/*
 * Wraps two package-manager lookups with logging. One turns a package name into its user-visible
 * app label; the other checks whether an intent has an activity to handle it. Both report failure
 * through their return value, null or false, instead of throwing.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dalvador.client.SavvyConnectApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageUtils {

    private static final Logger logger = LoggerFactory.getLogger(PackageUtils.class);

    public static CharSequence getAppLabel(String processName) {

        logger.info(String.format("getPackageName START for '%s'", processName));

        PackageManager packageManager = SavvyConnectApplication.getAppContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // Despite the parameter name, the argument is used as a package name. An unknown name
            // is logged as a warning and leads to a null label.
            applicationInfo = packageManager.getApplicationInfo(processName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.warn(String.format("getPackageName caught exception getting application info for process name '%s': '%s'",
                    processName, e.getMessage()));
        }

        CharSequence appLabel = null;
        if (applicationInfo != null)
            appLabel = packageManager.getApplicationLabel(applicationInfo);

        logger.info(String.format("getPackageName START for '%s', returning '%s'", processName, appLabel));

        return appLabel;

    }

    public static boolean canResolveIntent(Context context, Intent intent) {

        logger.info(String.format("intentHasActivity START for intent '%s'", intent.toString()));

        PackageManager packageManager = context.getPackageManager();
        boolean hasActivity = false;
        try {
            // resolveActivity returns null when no activity matches, which gives false. Any
            // exception during resolution also leaves the result false.
            hasActivity = intent.resolveActivity(packageManager) != null;
        } catch (Exception e) {
            logger.warn(String.format("intentHasActivity caught exception resolving activity for intent '%s': '%s'",
                    intent, e.getMessage()));
        }

        logger.info(String.format("intentHasActivity DONE for intent '%s', returning '%s'", intent, hasActivity));

        return hasActivity;

    }

}
