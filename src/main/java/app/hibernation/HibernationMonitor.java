/*
 * Tracks whether the system's unused-app restriction (app hibernation) applies to this app, keeps
 * the last seen status and the time it last changed in shared preferences, tells registered
 * listeners when the status flips between restricted and unrestricted, and posts or cancels a user
 * notification. Configuration comes from a remote service through the inherited ConfigService
 * machinery, and doWorkNow sends configuration workers to the superclass and every other worker to
 * the hibernation check. A check runs only when the device is activated and the HIBERNATION
 * feature permission is granted. It asks PackageManagerCompat for the status asynchronously and
 * handles the answer on the main executor in onSystemPermissionChanged, comparing it with the
 * stored state from the previous check.
 */
package app.hibernation;

import androidx.core.content.ContextCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionsManager;
import com.dalvador.client.workmanager.HibernationCheckWorker;
import com.dalvador.client.workmanager.HibernationConfigurationWorker;
import com.dalvador.client.workmanager.LuthWorkManager;
import com.dalvador.client.workmanager.LuthWorker;
import com.dalvador.core.service.metrics.ServiceMetricsManager;
import com.dalvador.core.service.mobile.domain.HibernationConfigProperties;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import activation.DeviceActivationManager;
import app.device.AppVersion;
import app.device.DeviceInfo;
import app.device.PreferenceKey;
import app.notification.InterventionNotificationId;
import app.time.PreferenceUtil;
import config.ConfigService;
import request.HibernationConfigEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernationMonitor extends ConfigService<HibernationConfigProperties>
{
    /**
     * Schedules HibernationCheckWorker, which is a different class from the configuration worker
     * returned by getWorkerClass.
     */
    private final LuthWorkManager workManager;

    private static final Logger logger = LoggerFactory.getLogger(HibernationMonitor.class);

    /**
     * The synchronized wrapper makes single add and remove calls atomic from any thread, but
     * iterating still needs an explicit lock on the set, as notifyListeners does.
     */
    private final Set<HibernationListener> listeners=Collections.synchronizedSet(new HashSet<HibernationListener>());

    /**
     * Held only in memory, so removal can cancel only a notification that this instance posted and
     * still references.
     */
    private HibernationNotification userInterventionNotification=null;

    public HibernationMonitor()
    {
        workManager=new LuthWorkManager(HibernationCheckWorker.class,false, SavvyConnectApplication.getAppContext(), R.string.worker_hibernation);
    }

    /**
     * Returns -1 when no state has been saved yet, and isSubjectToHibernate treats that as not
     * restricted.
     */
    public int getStateFromSharedPreferences()
    {
        logger.info("getStateFromSharePreferences START");

        int state=PreferenceUtil.getInt(SavvyConnectApplication.getAppContext(), PreferenceKey.HIBERNATE_STATE, -1);

        logger.info(String.format("getStateFromSharePreferences END, returning '%s'", state));

        return state;
    }

    /**
     * Returns -1 when no state change has ever been saved.
     */
    private long readLastStateTimestamp()
    {
        logger.info("getLastStateTimeFromSharePreferences START");

        long time=PreferenceUtil.getLong(SavvyConnectApplication.getAppContext(), PreferenceKey.HIBERNATE_STATE_TIMESTAMP,-1l);

        logger.info(String.format("getLastStateTimeFromSharePreferences END, returning '%s'", time));

        return time;
    }

    /**
     * The old state must be read before the new one is written, because the comparison needs it.
     * Example: stored state is DISABLED and the new state is API_30, so the timestamp is updated.
     * A later save of API_30 again leaves the timestamp alone.
     */
    private void saveStateToSharedPreferences(int newState)
    {
        logger.info(String.format("saveStateToSharePreferences START, newState is '%s'", newState));

        // The timestamp is the time of the last change, so it is kept when the status is unchanged
        if (newState != getStateFromSharedPreferences())
            PreferenceUtil.setLong(SavvyConnectApplication.getAppContext(), PreferenceKey.HIBERNATE_STATE_TIMESTAMP, System.currentTimeMillis());

        PreferenceUtil.setInt(SavvyConnectApplication.getAppContext(), PreferenceKey.HIBERNATE_STATE, newState);

        logger.info("saveStateToSharePreferences END");
    }

    /**
     * Returns the stored state so the caller can start from the current value without waiting for
     * a change; this is -1 if nothing is stored. Registering the same listener twice keeps a
     * single entry because the set ignores duplicates.
     */
    public int registerListener(HibernationListener listener)
    {
        logger.info(String.format("registerListener START, listener = '%s'", listener.getClass().getSimpleName()));

        listeners.add(listener);

        int currentState=getStateFromSharedPreferences();

        logger.info(String.format("registerListener END, current state is '%s'", currentState));

        return currentState;
    }

    public void unregisterListener(HibernationListener listener)
    {
        logger.info(String.format("unregisterListener START, listener = '%s'", listener.getClass().getSimpleName()));

        listeners.remove(listener);

        logger.info("unregisterListener END");
    }

    /**
     * Callbacks run on the caller's thread while the set's lock is held, so a callback must not
     * add or remove listeners, since that would change the set during iteration.
     */
    private void notifyListeners(int newState)
    {
        logger.info(String.format("notifyListeners START, new state is '%s'", newState));

        synchronized (listeners)
        {
            for (HibernationListener listener : listeners)
            {
                listener.onHibernationChanged(newState);
            }
        }
        logger.info("notifyListeners END");
    }

    /**
     * Any value other than the three listed constants gives false, including -1, error states and
     * the disabled state.
     */
    public boolean isSubjectToHibernate(int state)
    {
        logger.info("isSubjectToHibernate START");

        boolean result=false;

        // unused-app restriction states 3, 4 and 5 mean the restriction is enabled for this app
        if(state == UnusedAppRestrictionsConstants.API_30_BACKPORT || state == UnusedAppRestrictionsConstants.API_30 || state == UnusedAppRestrictionsConstants.API_31)
            result=true;

        logger.info(String.format("isSubjectToHibernate END, returning '%s'", result));

        return result;
    }

    /**
     * Runs after the status future completes, so f.get() returns at once or throws the future's
     * failure. Any exception is logged and leaves the stored state, the listeners and the
     * notification untouched. Only restricted-ness is compared, so a move from API_30 to API_31
     * counts as no change: listeners are not called, but the new raw state is still saved.
     */
    private void onSystemPermissionChanged(ListenableFuture<Integer> f)
    {
        logger.info("Listener Runnable START");

        try
        {
            int newState=f.get();

            logger.error(String.format("Listener Runnable got new state '%s'", newState));

            int oldState=getStateFromSharedPreferences();

            logger.error(String.format("Listener Runnable old state '%s'", oldState));

            boolean wasSubject=isSubjectToHibernate(oldState);

            boolean isSubject=isSubjectToHibernate(newState);

            // There are four cases. Restricted both times: the notification depends on elapsed
            // time. Unrestricted both times: cancel. Entering the restriction: notify listeners
            // only. Leaving it: cancel and notify listeners.
            if(wasSubject == isSubject)
            {
                if(wasSubject)
                {
                    // only show the notification once the notification interval has passed since the last saved state
                    long now=System.currentTimeMillis();

                    // This timestamp is written only when the status changes, so it is the time
                    // the app entered the restriction.
                    long lastUpdate=readLastStateTimestamp();

                    long elapsed=now-lastUpdate;

                    // Example: a 60-minute interval gives 3,600,000 ms. If the restriction began
                    // 90 minutes ago, elapsed is 5,400,000, so the notification is posted, and it
                    // is posted again on every later check while the app stays restricted.
                    if((elapsed) > (getNotificationIntervalMinutes() * 60 * 1000L))
                    {
                        showUserInterventionNotification();
                    }
                    else
                        removeUserInterventionNotification();
                }
                else
                    removeUserInterventionNotification();
            }
            else
            {
                // Entering the restriction posts nothing here; the notification appears only on a
                // later check, once the interval has passed since this change.
                if(!isSubject)
                    removeUserInterventionNotification();

                // change state, notify
                notifyListeners(newState);
            }

            // save new state
            saveStateToSharedPreferences(newState);

        }
        catch(Exception e)
        {
            logger.error(String.format("Listener Runnable caught exception getting Unused App Restriction Status, Exception '%s'", e.getMessage()));
        }

        logger.info("Listener Runnable END");
    }

    /**
     * Value is in minutes; callers multiply it by 60 because the work manager takes seconds.
     */
    protected int getCheckIntervalMinutes()
    {
        HibernationConfigProperties properties = getConfig();

        return (properties != null) ? properties.getHibernationCheckInterval()
                : HibernationConfigProperties.DEFAULT_CHECK_INTERVAL;
    }

    /**
     * Value is in minutes; onSystemPermissionChanged converts it to milliseconds before comparing.
     */
    protected int getNotificationIntervalMinutes()
    {
        HibernationConfigProperties properties = getConfig();

        return (properties != null) ? properties.getHibernationNotificationInterval()
                : HibernationConfigProperties.DEFAULT_NOTIFICATION_INTERVAL;
    }

    /**
     * Each call creates a new one-shot future, so this reads the status once rather than watching
     * it. It runs again on every permitted background check, and the answer is handled on the main
     * thread.
     */
    public void registerSystemPermissionChangeListener()
    {
        logger.info("registerSystemPermissionChangeListener START");

        final ListenableFuture<Integer> f= PackageManagerCompat.getUnusedAppRestrictionsStatus(SavvyConnectApplication.getAppContext());

        f.addListener(()-> onSystemPermissionChanged(f), ContextCompat.getMainExecutor(SavvyConnectApplication.getAppContext()));

        logger.info("registerSystemPermissionChangeListener END");
    }

    /**
     * A new notification object replaces the field on every call, and each one uses the same
     * intervention id.
     */
    private void showUserInterventionNotification()
    {
        logger.info("showUserInterventionNotification START");

        userInterventionNotification=new HibernationNotification(InterventionNotificationId.HIBERNATION_USER_INTERVENTION_NOTIFICATION);

        logger.info(String.format("showUserInterventionNotification sending notification '%s'", userInterventionNotification));

        userInterventionNotification.sendNotification(SavvyConnectApplication.getAppContext());

        logger.info("showUserInterventionNotification DONE");
    }

    /**
     * When this instance has posted nothing, or has already cancelled it, the method only logs.
     */
    public void removeUserInterventionNotification()
    {
        logger.info("removeUserInterventionNotification START");

        if(userInterventionNotification == null)
        {
            logger.error("removeUserInterventionNotification cannot remove a NULL notification");
        }
        else
        {
            logger.error("removeUserInterventionNotification requesting notification be cancelled");

            userInterventionNotification.cancelNotification(SavvyConnectApplication.getAppContext());

            userInterventionNotification = null;
        }

        logger.info("removeUserInterventionNotification END");

    }

    /**
     * The expected send interval is given in seconds. For example, a 120-minute refresh interval
     * gives 7200. The client and endpoint objects are built only to supply the service and
     * endpoint names.
     */
    @Override
    protected void persistConfiguration(HibernationConfigProperties properties)
    {
        // The properties argument is ignored. The expected interval comes from
        // resolveConfigUpdateInterval, which reads the current configuration.
        client.HibernationConfigClient service=new client.HibernationConfigClient();

        HibernationConfigEndpoint configEndpoint=new HibernationConfigEndpoint(null, 0, null, null, null);

        int interval=resolveConfigUpdateInterval();

        ServiceMetricsManager.getInstance().setExpectedSendInterval(service.getServiceName(), configEndpoint.getEndpointName(), interval);
    }

    /**
     * Checks three gates in order: the work manager's execution window, device activation, then
     * the feature permission. If any gate fails, the method returns without checking the status or
     * rescheduling.
     */
    @Override
    public void executeBackgroundWork()
    {
        FeaturePermissionsManager fpm = SavvyConnectApplication.getFeaturePermissionsManager();

        if(workManager.isAllowedToExecuteTask()==false)
            logger.info("executeBackgroundWork sees it is not a time to execute background work, return without starting work");
        else if(!DeviceActivationManager.deviceHasBeenActivated())
            logger.info("executeBackgroundWork sees device is not activated");
        else
        {
            // if HIBERNATION app permission not granted, do nothing
            if(!fpm.isGranted(FeaturePermissionEnum.HIBERNATION))
                logger.info("executeBackgroundWork sees HIBERNATION permission not granted, will not do work");
            else
            {
                // PERMISSION has been granted, do our work
                logger.info("executeBackgroundWork sees HIBERNATION permission IS granted, WILL do work");

                // register the listener to detect changes of the unused-app restriction status
                registerSystemPermissionChangeListener();

                // Rescheduling takes seconds. For example, a 30-minute check interval gives 1800.
                workManager.rescheduleWorker(SavvyConnectApplication.getAppContext(), getCheckIntervalMinutes() * 60);
            }
        }
    }

    /**
     * A configuration worker runs the superclass's executeBackgroundWork. Any other worker runs
     * this class's hibernation check.
     */
    @Override
    public void doWorkNow(LuthWorker worker)
    {
        logger.info("doWorkNow START");

        if(worker instanceof HibernationConfigurationWorker)
            super.executeBackgroundWork();
        else
            executeBackgroundWork();

        logger.info("doWorkNow END");

    }

    @Override
    public void ensureWorkerRunningIfPermitted(boolean runNow)
    {
        logger.info("ensureWorkerRunningIfPermitted START");

        super.ensureWorkerRunningIfPermitted(runNow);

        // Calls the superclass first, then schedules the check worker separately under the same
        // activation and permission rule. When runNow is set the interval is 0 seconds; otherwise
        // a 15-minute interval gives 900.
        if(!isWorkerPermittedToRun())
        {
            logger.info("ensureWorkerRunningIfPermitted sees worker is not permitted to run, won't schedule hibernation check worker");
        }
        else
        {
            // PERMISSION has been granted, do our work
            logger.info("ensureWorkersRunning sees HIBERNATION permission IS granted, WILL do work");

            // an interval of 0 if runNow is true
            int intervalMinutes=runNow?0:getCheckIntervalMinutes();

            // schedule the hibernation check worker with the work manager, which takes seconds
            workManager.ensureScheduledAtInterval(SavvyConnectApplication.getAppContext(),intervalMinutes * 60);
        }

        logger.info("ensureWorkerRunningIfPermitted DONE");

    }

    /**
     * Example: a configured refresh interval of 240 minutes returns 14400 seconds.
     */
    @Override
    protected int resolveConfigUpdateInterval()
    {
        HibernationConfigProperties properties = getConfig();

        // Falls back to 150 minutes when no configuration is available; the interval is given in
        // minutes and returned in seconds.
        return ((properties != null) ? properties.getRefreshInterval()
                : HibernationConfigProperties.DEFAULT_REFRESH_INTERVAL_MINUTES) * 60;
    }

    /**
     * Returning null leaves no default object, so the interval getters fall back to their DEFAULT_
     * constants whenever getConfig returns null.
     */
    @Override
    protected HibernationConfigProperties createDefaultConfiguration() {
        return null;
    }

    @Override
    protected Class<HibernationConfigProperties> getConfigurationClass() {
        return HibernationConfigProperties.class;
    }

    /**
     * Unlike executeBackgroundWork, this does not consult the work manager's execution window;
     * only activation and the HIBERNATION feature permission decide.
     */
    @Override
    protected boolean isWorkerPermittedToRun()
    {
        logger.info("isWorkerPermittedToRun START");

        boolean result=false;

        // be sure device was activated.  no activation - don't run any background work
        if (!DeviceActivationManager.deviceHasBeenActivated())
            logger.info("isWorkerPermittedToRun sees device has not yet been activated, not permitted to run");
        else
        {
            // get permission enabler to determine if we are allowed to run
            FeaturePermissionsManager fpm= SavvyConnectApplication.getFeaturePermissionsManager();

            result=fpm.isGranted(getFeaturePermission());
        }

        logger.info(String.format("isWorkerPermittedToRun DONE, returning '%s'", result));

        return result;
    }

    /**
     * Always true; whether work runs is gated by activation and the feature permission instead.
     */
    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected FeaturePermissionEnum getFeaturePermission() {
        return FeaturePermissionEnum.HIBERNATION;
    }

    @Override
    protected PreferenceKey getDataType() {
        return PreferenceKey.HIBERNATION_CONFIG_DATA;
    }

    @Override
    protected Class<? extends LuthWorker> getWorkerClass() {
        return HibernationConfigurationWorker.class;
    }

    @Override
    protected int getWorkerNameResId() {
        return R.string.worker_hibernation_config;
    }

    /**
     * Any exception from the ID lookups or the service call is caught, and the method then returns
     * null. The last-updated timestamp is written only for a non-null result, so a failed fetch
     * keeps the previous time. The request sends the platform name "Android" with the OS and app
     * versions.
     */
    @Override
    protected HibernationConfigProperties retrieveConfigurationFromService()
    {
        HibernationConfigProperties config=null;

        logger.info("retrieveConfigurationFromService START");

        try
        {
            String deviceId = DeviceActivationManager.getDeviceID();
            int memberId = DeviceActivationManager.getMemberId();
            client.HibernationConfigClient service = new client.HibernationConfigClient();
            config = service.getHibernationConfig(deviceId, memberId, "Android", DeviceInfo.getOsVersion(), AppVersion.getVersionName(), false);
        }
        catch (Exception e)
        {
            logger.error(String.format("retrieveConfigurationFromService caught exception: %s", e.getLocalizedMessage()));
        }

        if(config != null)
            PreferenceUtil.setLong(SavvyConnectApplication.getAppContext(), PreferenceKey.HIBERNATION_CONFIG_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());

        logger.info("retrieveConfigurationFromService END");

        return config;
    }
}
