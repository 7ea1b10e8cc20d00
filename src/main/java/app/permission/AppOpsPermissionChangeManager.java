package app.permission;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

import com.dalvador.client.SavvyConnectApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.device.DeviceInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the process of obtaining modified values of op subscribed to for the system's AppOpsManager class
 */
public class AppOpsPermissionChangeManager {

    private static final Logger logger = LoggerFactory.getLogger(AppOpsPermissionChangeManager.class);


    /**
     * This map saves instances based on the supplied op for which changes are monitored
     */
    private static final Map<String, AppOpsPermissionChangeManager> instances = new HashMap<>();

    /**
     * Saved states for the permission being interrogated mapped by op constant
     */
    private final Map<String, Boolean> grantedStates = new HashMap<>();

    /**
     * These are classes which need to be notified when the state of the permission changes, mapped by the op constant
     */
    private final Map<String, List<AppOpsPermissionListener>> listenersByOp = Collections.synchronizedMap(new HashMap<String, List<AppOpsPermissionListener>>());

    /**
     * Constructor, private for singleton implementation, hence named getInstance()
     *
     * @param opConstant the op constant to use for the monitoring and persistent process
     */
    private AppOpsPermissionChangeManager(String opConstant) {
        logger.info("AppOpsManagerPermissionChangeManager constructor START");
        // The initial state must be stored before the watch starts. onOpChanged unboxes
        // grantedStates.get(opConstant), which would throw if the entry were missing.
        Boolean granted = this.checkPermissionGranted(opConstant);
        this.grantedStates.put(opConstant, granted);
        logger.info(String.format("AppOpsManagerPermissionChangeManager constructor sees permission '%s' is%s granted", opConstant, granted ? "" : " NOT"));
        // The watcher holds a reference to this instance and is never stopped in this class. So
        // the manager lives as long as the process.
        this.startOpChangeDetection(opConstant);
        logger.info("AppOpsManagerPermissionChangeManager constructor END");
    }

    /**
     * Primary access to this class, uses an AppOpsManagerPermissionManager instance
     *
     * @param opConstant the op constant to use for the monitoring and persistent process
     * @return an AppOpsManagerPermissionManager instance, identified by the supplied op
     */
    public static AppOpsPermissionChangeManager getInstance(String opConstant) {
        logger.info("AppOpsManagerPermissionChangeManager getInstance START");
        AppOpsPermissionChangeManager instance = instances.get(opConstant);
        if (null == instance) {
            instance = new AppOpsPermissionChangeManager(opConstant);
            instances.put(opConstant, instance);
        }
        logger.info("AppOpsManagerPermissionChangeManager getInstance END");
        return instance;
    }

    /**
     * Retrieves whether the permission is granted or not
     *
     * @param opConstant the op name to check
     * @return true if it is granted or false otherwise
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean checkPermissionGranted(String opConstant) {
        // Reports false when AppOpsManager is unavailable.
        boolean permissionGranted = false;

        Context context = SavvyConnectApplication.getAppContext();
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (null != appOpsManager) {
            // Checks the op for this app's own uid and package only.
            int mode = appOpsManager.checkOpNoThrow(opConstant, android.os.Process.myUid(), context.getPackageName());
            permissionGranted = (AppOpsManager.MODE_ALLOWED == mode);
        }

        return permissionGranted;
    }

    /**
     * Indicates whether or not the usage stats permission still has to be granted
     */
    public static boolean isUsageStatsPermissionNeeded() {
        logger.info("isUsageStatsPermissionNeeded START");
        boolean permissionNeeded = false;

        // The Kindle check comes first, so such devices report "not needed" whatever their SDK
        // level.
        if (DeviceInfo.isKindleFire()) {
            permissionNeeded = false;       // the usage stats permission is unavailable on a Kindle
            logger.info("Current device is a Kindle, usage stats permission is NOT available, hence not needed");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The first call creates the manager for this op and starts watching it as a side
            // effect.
            AppOpsPermissionChangeManager appOpsManagerPermissionManager = getInstance(AppOpsManager.OPSTR_GET_USAGE_STATS);
            if (null != appOpsManagerPermissionManager) {
                logger.info(String.format("isUsageStatsPermissionNeeded asking AppOpsManagerPermissionChangeManager if '%s' permission is still needed", AppOpsManager.OPSTR_GET_USAGE_STATS));
                // isGranted asks AppOpsManager directly rather than reading the cached
                // grantedStates.
                permissionNeeded = !appOpsManagerPermissionManager.isGranted(AppOpsManager.OPSTR_GET_USAGE_STATS);
            } else {
                logger.info("isUsageStatsPermissionNeeded sees null AppOpsManagerPermissionChangeManager");
            }
        }

        logger.info(String.format("isUsageStatsPermissionNeeded END, returning '%s'", permissionNeeded));
        return permissionNeeded;
    }

    /**
     * Called by the AppOpsManager when it detects a change in the op we're observing
     *
     * @param opConstant the op name we're subscribing to
     * @param appOpsManager the AppOpsManager instance being watched
     * @param context the context for this process
     * @param changedOp the op that changed
     * @param changedPackage the package along with the op that has changed
     */
    private void onOpChanged(String opConstant, AppOpsManager appOpsManager, Context context, String changedOp, String changedPackage) {
        logger.info(String.format("onOpChanged START for op %s", opConstant));
        // The mode is re-read for this app instead of relying on changedOp or changedPackage,
        // which are only passed through.
        int mode = appOpsManager.checkOpNoThrow(opConstant, android.os.Process.myUid(), context.getPackageName());
        logger.info(String.format("onOpChanged for op %s sees mode '%s'", opConstant, mode));

        boolean isGranted = (AppOpsManager.MODE_ALLOWED == mode);

        // Only the op given to the constructor is ever cached. The watcher always calls back with
        // that op, so this lookup is never null.
        boolean alreadyGranted = this.grantedStates.get(opConstant);
        // The XOR is true only on a real transition. Repeated callbacks with an unchanged mode
        // notify nobody.
        if (alreadyGranted ^ isGranted) {
            isGranted = !alreadyGranted;
            this.grantedStates.put(opConstant, isGranted);
            logger.info(String.format("onOpChanged for op %s sees mode has changed, permission now s%s granted, notifying listeners", opConstant, isGranted ? "" : " NOT"));

            // notify listeners
            notifyListeners(opConstant, isGranted);
        }
        logger.info(String.format("onOpChanged END for op %s", opConstant));
    }

    /**
     * Iterates through the set of listeners and calls their callback with the current status
     *
     * @param opConstant the op name we're subscribing to
     * @param isGranted indicates whether or not the listeners will be receiving information about a granted state or not
     */
    private void notifyListeners(String opConstant, boolean isGranted) {
        // notify listeners about change
        synchronized (this.listenersByOp) {
            // Listeners run while the map lock is held. They are called from a copy of the list,
            // so one may register or unregister for this op from inside its callback.
            logger.info(String.format("notifyListeners START notifying %s listeners that permission for op %s is%s granted", this.listenersByOp.size(), opConstant, isGranted ? "" : " NOT"));
            List<AppOpsPermissionListener> listeners = this.listenersByOp.get(opConstant);
            if (null != listeners) {
                for (AppOpsPermissionListener listener : new ArrayList<>(listeners)) {
                    listener.onPermissionChanged(opConstant, isGranted);
                }
            }
            logger.info(String.format("notifyListeners END notifying %s listeners that permission for op %s is%s granted", this.listenersByOp.size(), opConstant, isGranted ? "" : " NOT"));
        }
    }

    /**
     * Starts operation change detection through the AppOpsManager
     *
     * @param opConstant the op name we're subscribing to
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startOpChangeDetection(final String opConstant) {
        Context context = SavvyConnectApplication.getAppContext();
        logger.info(String.format("startAppOpsManagerOperationChangeDetection START for op %s", opConstant));
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (null != appOpsManager) {
            logger.info(String.format("startAppOpsManagerOperationChangeDetection starting watching mode for op %s", opConstant));
            AppOpsPermissionChangeManager instance = this; // capture the state of this for use in the listener callback
            appOpsManager.startWatchingMode(opConstant, context.getApplicationContext().getPackageName(),
                    (op, pkg) -> instance.onOpChanged(opConstant, appOpsManager, context, op, pkg)
            );
        }
        logger.info(String.format("startAppOpsManagerOperationChangeDetection END for op %s", opConstant));
    }

    /**
     * Enables clients  to send the details of a listener that needs to be notified when the AppOpsManager process identifies a change in the op's value
     *
     * @param listener the listener class that is being registered
     * @param opConstant the op name we're subscribing to
     * @return the current state of the permission as known initially by this manager
     */
    public boolean registerListener(AppOpsPermissionListener listener, String opConstant) {
        logger.info(String.format("registerListener START for op '%s'", opConstant));

        // add the listener
        synchronized (this.listenersByOp) {
            // Listeners may be added for any op string. Only the op this manager was created for
            // is watched, so other ops never notify.
            List<AppOpsPermissionListener> currentListeners = this.listenersByOp.get(opConstant);
            if (null == currentListeners) {
                currentListeners = new ArrayList<>();
                this.listenersByOp.put(opConstant, currentListeners);
            }
            // A listener already in the list, compared by equals, is not added twice.
            if (!currentListeners.contains(listener)) {
                currentListeners.add(listener);
            }
        }

        // get the current state of the permission for transmission back to the client
        boolean granted = this.checkPermissionGranted(opConstant);
        logger.info(String.format("registerListener END for op '%s', current state is '%s'", opConstant, granted));
        return granted;
    }

    /**
     * Removes the listener
     *
     * @param opConstant the op constant to use for the monitoring and persistent process
     * @param listener the listener class that is being unregistered
     */
    public void unregisterListener(AppOpsPermissionListener listener, String opConstant) {
        logger.info(String.format("unregisterListener START for op '%s'", opConstant));
        synchronized (this.listenersByOp) {
            List<AppOpsPermissionListener> listeners = this.listenersByOp.get(opConstant);
            // Removing an unknown listener only logs a warning.
            if (null != listeners && listeners.contains(listener)) {
                listeners.remove(listener);
            } else {
                logger.warn(String.format("unregisterListener unable to remove unregistered listener for op '%s'", opConstant));
            }
        }
        logger.info(String.format("unregisterListener END for op '%s'", opConstant));
    }

    /**
     * Indicates whether the requested permission is granted or not
     *
     * @param opConstant the op name we're subscribing to
     */
    public boolean isGranted(String opConstant) {
        return this.checkPermissionGranted(opConstant);
    }
}
