package app.inappupdate;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds in-app update state for the whole process. Every listener callback runs inside
 * synchronized(listeners) while the list is being iterated. A listener must not register or
 * unregister itself from inside a callback: the for-each loop would then throw
 * ConcurrentModificationException.
 */
public class InAppUpdateManager {

    private static final Logger logger = LoggerFactory.getLogger(InAppUpdateManager.class);
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static InAppUpdateManager instance = null;

    /**
     * The synchronized wrapper uses the list itself as its lock. That is why the
     * synchronized(listeners) loops below also exclude registerListener and unregisterListener.
     */
    private final List<InAppUpdateListener> listeners = Collections.synchronizedList(new ArrayList<>());  // This is basically an ArrayList
                                                                                                  // internally but has synchronized access methods
    private AppUpdateManager appUpdateManager;
    private AppUpdateInfo appUpdateInfo;
    /**
     * Where checkUpdate gets its AppUpdateManager: Play's by default. The Play Store can't be had
     * off a device, so the start command and tests hand in app-update's FakeAppUpdateManager.
     */
    private Function<Context, AppUpdateManager> appUpdateManagerFactory = AppUpdateManagerFactory::create;
    /**
     * Kept in a field so that every checkUpdate call passes the same listener instance to
     * registerListener().
     */
    InstallStateUpdatedListener installStateListener = state -> { onInstallStateUpdated(state); };

    private InAppUpdateManager() {}

    /**
     * Replaces where checkUpdate gets its AppUpdateManager (see appUpdateManagerFactory).
     */
    public void setAppUpdateManagerFactory(Function<Context, AppUpdateManager> appUpdateManagerFactory) {
        this.appUpdateManagerFactory = appUpdateManagerFactory;
    }


    public static InAppUpdateManager getInstance() {
        if (instance == null) {
            instance = new InAppUpdateManager();
        }
        return instance;
    }


    /**
     * Handles the result requested by checkUpdate. The info is saved before anything else because
     * isUpdateInProgress, notifyListeners and the is*UpdateAvailable methods read the field, not
     * this parameter.
     */
    private void onAppUpdateInfoReceived(final Boolean resumeUpdate, final Activity activity,
                                         AppUpdateInfo appUpdateInfo) {

        logger.info(String.format(Locale.US, "checkUpdate sees appUpdateInfo received, " +
                        "update availability= %s, status= %d, resumeUpdate=%b",
                appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ? "UPDATE_AVAILABLE" :
                        appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE ? "UPDATE_NOT_AVAILABLE" : "DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS",
                appUpdateInfo.installStatus(), resumeUpdate));

        // Save off the appUpdateInfo
        InAppUpdateManager.this.appUpdateInfo = appUpdateInfo;

        appUpdateInfo.availableVersionCode();
        appUpdateInfo.bytesDownloaded();
        appUpdateInfo.totalBytesToDownload();
        appUpdateInfo.updatePriority();
        appUpdateInfo.updateAvailability();

        // Check for in-progress update - this is needed to
        // handle updates initiated prior to the current instance of the app
        //
        if (isUpdateInProgress()) {
            // An existing status wins over availability. A resumeUpdate request is ignored on this
            // path, and listeners get the saved status replayed instead.
            logger.info("checkUpdate sees in-app update is already in progress, notifying listeners " +
                    "about current status of in-app update");
            notifyListeners();
        } else {
            logger.info("checkUpdate sees in-app update is NOT in progress, checking for update type");

            // Check whether an update is available (2) or a developer-triggered update is in progress (3)
            if ( (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ||
                    appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)) {
                // Only updateAvailability() values 2 and 3 reach here. Any other value, including 1,
                // goes to the "no update" branch below.
                logger.info(String.format(Locale.US,
                        "checkUpdate sees update priority= %d, " +
                                "clientVersionStalenessDays= %d, " +
                                "isImmediateUpdateAllowed= %b, " +
                                "isFlexibleUpdateAllowed= %b",
                        appUpdateInfo.updatePriority(),
                        appUpdateInfo.clientVersionStalenessDays(),
                        appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE),
                        appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                ));
                // Check for resumed installation
                if (resumeUpdate) {
                    // A resume skips the listeners and launches the flow directly. startUpdateFlow
                    // picks the type from isImmediateUpdateAvailable.
                    logger.info("checkUpdate starting update flow");
                    startUpdateFlow(activity);

                } else if (isImmediateUpdateAvailable()) {
                    // Immediate is tested first, so an updatePriority() of 5 never produces a
                    // flexible callback.
                    logger.info("checkUpdate notifying listeners that immediate update is available");
                    synchronized (listeners) {
                        for (InAppUpdateListener listener : listeners) {
                            listener.onImmediateUpdateAvailable();
                        }
                    }
                } else if (isFlexibleUpdateAvailable()) {
                    logger.info("checkUpdate notifying listeners that flexible update is available");
                    synchronized (listeners) {
                        for (InAppUpdateListener listener : listeners) {
                            listener.onFlexibleUpdateAvailable();
                        }
                    }
                } else {
                    // Reached when updatePriority() is 0 or negative. No listener is told anything
                    // in that case.
                    logger.info("checkUpdate sees update type is NOT handled/supported");
                }

            } else {
                // Also reached for every updateAvailability() value other than 2 or 3.
                logger.info("checkUpdate sees there is NO update available, notifying listeners");
                synchronized (listeners) {
                    for (InAppUpdateListener listener : listeners) {
                        listener.onUpdateNotAvailable();
                    }
                }
            }

        }
    }


    /**
     * Called through installStateListener, possibly many times during a single download.
     */
    private void onInstallStateUpdated(InstallState state) {

        logger.info(String.format(Locale.US, "in-app listener START, new state= %d, errorCode= %d", state.installStatus(), state.installErrorCode()));

        // Process install state changes - first synchronize access to the list of listeners
        synchronized (listeners) {
            // Iterate over the list of in-app update listeners
            for (InAppUpdateListener listener : listeners) {

                // Switch statement for the new state
                switch(state.installStatus()) {
                    case InstallStatus.DOWNLOADED:
                        listener.onUpdateDownloaded();
                        break;

                    case InstallStatus.PENDING:
                    case InstallStatus.DOWNLOADING:
                        // Progress is only logged. This path never calls onUpdateDownloading, and
                        // codes not listed in the switch, such as 0, are dropped silently.
                        long bytesDownloaded = state.bytesDownloaded();
                        long totalBytesToDownload = state.totalBytesToDownload();

                        logger.info("in-app listener, Downloading bytesDownloaded= " + bytesDownloaded +
                                ", totalBytesToDownload= " + totalBytesToDownload);
                        break;

                    case InstallStatus.INSTALLING:
                        listener.onUpdateInstalling();
                        break;

                    case InstallStatus.INSTALLED:
                        listener.onUpdateInstalled();
                        break;

                    case InstallStatus.FAILED:
                        listener.onUpdateError();
                        break;

                    case InstallStatus.CANCELED:
                        listener.onUpdateCancelled();
                        break;
                }
            }
        }

        logger.info("in-app listener DONE");
    }


    /**
     * Replays the saved status to every listener. It needs appUpdateInfo to be non-null, which
     * onAppUpdateInfoReceived ensures by saving it first.
     */
    private void notifyListeners() {

        logger.info("notifyListeners START");
        logger.info(String.format(Locale.US,"notifyListeners sees status code=%d", appUpdateInfo.installStatus()));

        // Take the lock so other threads can't modify the listener list
        synchronized (listeners) {

            // Switch statement based on the install status code of appUpdateInfo
            switch(appUpdateInfo.installStatus()) {
                // Unlike onInstallStateUpdated, codes 1 and 2 do notify listeners here, through
                // onUpdateDownloading.
                case InstallStatus.DOWNLOADING:
                case InstallStatus.PENDING:
                    // Handle pending as downloading
                    for (InAppUpdateListener listener : listeners) {
                        listener.onUpdateDownloading();
                    }
                    break;

                case InstallStatus.DOWNLOADED:
                    for (InAppUpdateListener listener : listeners) {
                        listener.onUpdateDownloaded();
                    }
                    break;

                case InstallStatus.INSTALLING:
                    for (InAppUpdateListener listener : listeners) {
                        listener.onUpdateInstalling();
                    }
                    break;

                case InstallStatus.FAILED:
                    for (InAppUpdateListener listener : listeners) {
                        listener.onUpdateError();
                    }
                    break;

                case InstallStatus.CANCELED:
                    for (InAppUpdateListener listener : listeners) {
                        listener.onUpdateCancelled();
                    }
                    break;

                case InstallStatus.INSTALLED:
                    for (InAppUpdateListener listener : listeners) {
                        listener.onUpdateInstalled();
                    }
                    break;

                // Ignore status codes we don't care about
                default:
                    logger.info(String.format(Locale.US, "notifyListeners sees NOT notified about update status code=%d",
                            appUpdateInfo.installStatus()));
            }
        }

        logger.info("notifyListeners END");
    }


    /**
     * Listeners hear the outcome only when the lambda passed to addOnSuccessListener() runs
     * onAppUpdateInfoReceived. appUpdateManager is replaced on every call.
     */
    public void checkUpdate(final Activity activity, final Boolean resumeUpdate) {
        logger.info(String.format(Locale.US, "checkUpdate START, resumeUpdate= %b", resumeUpdate));

        // Create an in-app update manager
        appUpdateManager = appUpdateManagerFactory.apply(activity);
        appUpdateManager.registerListener(installStateListener);
        logger.info("checkUpdate, getting update information from AppUpdateManager");

        // Get update information
        //
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {

            onAppUpdateInfoReceived(resumeUpdate, activity, appUpdateInfo);

        });

        logger.info("checkUpdate END");
    }


    /**
     * Returns false until update info has been saved. Codes 4, 5 and 6 also count as in progress,
     * so onAppUpdateInfoReceived replays those statuses instead of checking for a new update.
     */
    public boolean isUpdateInProgress() {
        logger.info("isUpdateInProgress START");

        // Initialization
        boolean updateInProgress = false;

        // If we have an update info to query (can be null if we don't have an update available)
        if (appUpdateInfo != null) {
            logger.info(String.format(Locale.US, "isUpdateInProgress sees appUpdateInfo is NOT null, status code=%d",
                    appUpdateInfo.installStatus()));

            // Switch statement based on the install status code of appUpdateInfo
            switch(appUpdateInfo.installStatus()) {
                // Any code not listed below counts as not in progress, the same as 0.
                default:
                case InstallStatus.UNKNOWN:
                    // Nothing to do here if we have an unknown status
                    break;

                case InstallStatus.DOWNLOADING:
                case InstallStatus.PENDING:
                case InstallStatus.DOWNLOADED:
                case InstallStatus.INSTALLING:
                case InstallStatus.FAILED:
                case InstallStatus.CANCELED:
                case InstallStatus.INSTALLED:
                    // Consider an update in progress for these status code values
                    updateInProgress = true;
                    break;
            }
        } else {
            logger.info("isUpdateInProgress sees appUpdateInfo is NULL");
        }

        logger.info(String.format(Locale.US, "isUpdateInProgress returning %b", updateInProgress));
        return updateInProgress;
    }


    /**
     * Notifies listeners directly without looking at appUpdateInfo.
     */
    public void notifyUpdateCancelled() {
        logger.info("notifyUpdateCancelled START");

        synchronized (listeners) {
            // Iterate over the list of in-app update listeners
            for (InAppUpdateListener listener : listeners) {
                // Share the status of "cancelled" with all listeners
                listener.onUpdateCancelled();
            }
        }

        logger.info("notifyUpdateCancelled DONE");
    }


    public void notifyUpdateDownloading() {
        logger.info("notifyUpdateDownloading START");

        synchronized (listeners) {
            // Iterate over the list of in-app update listeners
            for (InAppUpdateListener listener : listeners) {
                // Share the status of "downloading" with all listeners
                listener.onUpdateDownloading();
            }
        }

        logger.info("notifyUpdateDownloading DONE");
    }


    public void notifyUpdateFailed() {
        logger.info("notifyUpdateFailed START");

        synchronized (listeners) {
            // Iterate over the list of in-app update listeners
            for (InAppUpdateListener listener : listeners) {
                // Share the status of "failed" with all listeners
                listener.onUpdateError();
            }
        }

        logger.info("notifyUpdateFailed DONE");
    }


    /**
     * A null listener is ignored and a duplicate is added only once, so each listener gets each
     * event exactly once.
     */
    public void registerListener(InAppUpdateListener listener) {
        logger.info(String.format(Locale.US, "registerListener START, listener= %s", listener));

        // Take the lock so other threads can't modify the listener list
        synchronized (listeners) {
            logger.info(String.format("registerListener sees %s listeners", listeners.size()));

            // `Require` that the listener not be null
            if (listener == null) {
                return;
            }

            // Add the listener to the list
            if (!listeners.contains(listener)){
                listeners.add(listener);
            }

            logger.info(String.format("registerListener sees %s listeners", listeners.size()));
        }

        logger.info("registerListener END");
    }


    /**
     * appUpdateManager is null until checkUpdate has run at least once.
     */
    public void startInstall() {
        logger.info("startInstall START");

        // Start the install
        appUpdateManager.completeUpdate();

        logger.info("startInstall END");
    }


    /**
     * Needs appUpdateInfo and appUpdateManager to be set. Anything that is not immediate is passed
     * as 0, even when isFlexibleUpdateAvailable is false.
     */
    public void startUpdateFlow(Activity activity) {
        logger.info(String.format(Locale.US,"startUpdateFlow, updateType= %s",
                isImmediateUpdateAvailable() ? "IMMEDIATE" : "FLEXIBLE"));

        // A SendIntentException is logged and swallowed, and no listener is told the flow did not
        // start.
        try {
            // Update type 1 is immediate, 0 is flexible
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    isImmediateUpdateAvailable() ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE,
                    activity,
                    454
            );
        } catch (IntentSender.SendIntentException exception) {
            logger.error(String.format(Locale.US, "startUpdateFlow sees exception %s",
                    exception.getLocalizedMessage()));

            exception.printStackTrace();
        }

        logger.info("startUpdateFlow DONE");
    }


    /**
     * A null listener is ignored. Removing a listener that was never registered changes nothing.
     */
    public void unregisterListener(InAppUpdateListener listener) {
        logger.info(String.format(Locale.US, "unregisterListener START, listener= %s", listener));

        // Take the lock so other threads can't modify the listener list
        synchronized (listeners) {
            logger.info(String.format("unregisterListener sees %s listeners", listeners.size()));

            // `Require` that the listener not be null
            if (listener == null) {
                return;
            }

            // Remove the listener from the list
            listeners.remove(listener);

            logger.info(String.format("unregisterListener sees %s listeners", listeners.size()));
        }

        logger.info("unregisterListener END");
    }


    /**
     * True for updatePriority() values 1 to 4 and values above 5. Like isImmediateUpdateAvailable,
     * it needs appUpdateInfo to be set.
     */
    public boolean isFlexibleUpdateAvailable() {
        return (appUpdateInfo.updatePriority() != 5) && (appUpdateInfo.updatePriority() > 0);
    }


    public boolean isImmediateUpdateAvailable() {
        return appUpdateInfo.updatePriority() == 5;
    }
}
