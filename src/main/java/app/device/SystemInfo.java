/*
 * Offers two diagnostic helpers built on ActivityManager. One logs this app's own tasks and the
 * device configuration; the other scans running services for one service class. Both only log or
 * return a flag and change no state.
 */
package app.device;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;

import com.dalvador.client.SavvyConnectApplication;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfo {

    private static final Logger logger = LoggerFactory.getLogger(SystemInfo.class);

    public static void logSystemState() {
        Context context = SavvyConnectApplication.getAppContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getAppTasks exists only from Lollipop, so below it the task loop is skipped and only the
        // configuration is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
            for (ActivityManager.AppTask task : tasks) {
                ActivityManager.RecentTaskInfo recentTaskInfo = task.getTaskInfo();
                String recentTaskInfoString = recentTaskInfo.toString();
                // Each flag is read only on SDK levels that provide it and is logged as false
                // below them. So false can mean either not visible or not available.
                boolean isVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 && recentTaskInfo.isVisible();
                boolean isRunning = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && recentTaskInfo.isRunning;
                logger.info(String.format("recentTaskInfoString=%s,isVisible=%s,isRunning=%s",
                        recentTaskInfoString, isVisible, isRunning));
            }
        }
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        logger.info(String.format("configurationInfo=%s", configurationInfo.toString()));
    }

    public static boolean isServiceRunning(Context context, Class<?> clazz, @SuppressWarnings("SameParameterValue") boolean checkForeground) {
        logger.info(String.format("isServiceRunning START, service=%s", clazz.getName()));
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null)
            logger.info("isServiceRunning unable to access ActivityManager");
        else {
            try {
                // Integer.MAX_VALUE asks for every running service. On recent Android versions
                // this call returns only the caller's own services, so only this app's services
                // are compared.
                List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
                logger.info(String.format("isServiceRunning checking for %s amongst %s running services", services.size(), clazz.getName()));
                ComponentName componentName = new ComponentName(context, clazz);
                logger.info(String.format("isServiceRunning finding service for className='%s', packageName='%s', and flattenToString='%s'",
                        componentName.getClassName(), componentName.getPackageName(), componentName.flattenToString()));
                for (ActivityManager.RunningServiceInfo service : services) {
                    // Matching uses the full component, package plus class, built from context and
                    // clazz; the first match ends the loop.
                    if (service.service.equals(componentName)) {
                        logger.info("isServiceRunning FOUND MATCHING SERVICE");
                        // With checkForeground true, a matching service that is not in the
                        // foreground counts as not running. With false, any match counts.
                        isRunning = !checkForeground || service.foreground;
                        break;
                    }
                }
            } catch (Exception e) {
                logger.info(String.format("isServiceRunning caught exception: '%s'", e.getMessage()));
            }
        }

        logger.info(String.format("%s is%s running...", clazz.getName(), isRunning ? "":" NOT"));
        logger.info("isServiceRunning END");

        return isRunning;

    }

}
