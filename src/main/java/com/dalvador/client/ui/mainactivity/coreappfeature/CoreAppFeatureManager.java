package com.dalvador.client.ui.mainactivity.coreappfeature;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.permission.FeatureConsentStore;
import app.device.PreferenceKey;
import app.time.PreferenceUtil;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionsManager;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import executor.AppExecutors;

/**
 * Class for managing the core app features.
 * <br></br><br></br>
 * These core app features are started in order; the start of a feature must be complete before the one that
 * follows it is started.
 * <br></br><br></br>
 * Implemented as a singleton.
 */
public class CoreAppFeatureManager implements CoreAppFeatureStatusCallbackInterface {
    /**
     * Foreground features start one at a time, on whichever thread delivers each completion.
     * Background features start on an AppExecutors thread, so the two start paths can run at the
     * same time.
     */
    private static final Logger logger = LoggerFactory.getLogger(CoreAppFeatureManager.class);
    /**
     * Rebuilt by the constructor, which getInstance runs only while mInstance is null.
     */
    private static CoreAppFeatureDirectedGraph mGraph = null;
    private static CoreAppFeatureManager mInstance = null;
    /**
     * Set to STARTING each time a foreground feature starts, and to ALL_STARTED once no foreground
     * feature remains. With backgroundServicesOnly, startCoreAppFeatures sets neither.
     */
    private final MutableLiveData<CoreAppFeatureStartStateEnum> mStartAllCoreAppFeatures = new MutableLiveData<>();
    /** The core app feature currently being started, if any. */
    private AbstractCoreAppFeature startingFeature = null;
    //Status callback when a core app feature startup succeeds or fails.
    private final FeatureStatusCallback mCoreAppFeatureStatusCallback = new FeatureStatusCallback();

    /** @return The singleton instance of the CoreAppFeatureManager class. */
    public static CoreAppFeatureManager getInstance() {
        if (mInstance == null) {
            mInstance = new CoreAppFeatureManager();
        }
        return mInstance;
    }

    /** Constructor. */
    private CoreAppFeatureManager() {
        logger.info("CoreAppFeatureManager constructor START");
        // The graph must exist before initCoreAppFeatures looks up the persisted feature in it.
        mGraph = new CoreAppFeatureDirectedGraph();
        initCoreAppFeatures();
        logger.info("CoreAppFeatureManager constructor DONE");
    }

    /** @return The coreAppFeature after the one which failed start attempt. Start sequence will not stop on failure. */
    private AbstractCoreAppFeature getNextAfterFailure(final AbstractCoreAppFeature coreAppFeature) {
        logger.info(String.format("getNextForegroundCoreAppFeatureAfterFailure START for core app feature '%s'",
                coreAppFeature == null ? "NULL" : coreAppFeature.toString()));
        // The successor is returned as the graph gives it. A background-only one is left to the
        // background start and passed over as getNextCoreAppFeature does; an inactive one is still
        // completed at once by startCoreAppFeature.
        AbstractCoreAppFeature nextFeature = mGraph.getNextFeature(coreAppFeature, false);
        if (nextFeature != null && nextFeature.isBackgroundOnly()) {
            nextFeature = getNextCoreAppFeature(nextFeature);
        }
        logger.info(String.format("getNextForegroundCoreAppFeatureAfterFailure DONE for core app feature '%s', returning '%s'",
                coreAppFeature == null ? "NULL" : coreAppFeature.toString(),
                nextFeature != null ? nextFeature.toString() : "NULL"));

        return nextFeature;
    }

    private void initCoreAppFeatures() {
        logger.info("initCoreAppFeatures START");
        // The class name saved by markFeatureStarting outlives the process, so a sequence
        // interrupted mid-start is seen here. The null default means nothing was recorded.
        String featureBeingStartedClassName =
                PreferenceUtil.getString(SavvyConnectApplication.getAppContext(),
                        PreferenceKey.KEY_CORE_APP_FEATURE_BEING_STARTED, null);
        logger.info(String.format("initCoreAppFeatures loaded from shared preferences the class name of core app feature being started: '%s'",
                featureBeingStartedClassName));

        // startingFeature takes whatever the lookup returns, null included.
        if (featureBeingStartedClassName != null) {
            //Restore the feature that was recorded as being started.
            this.startingFeature = mGraph.findFeatureByClass(featureBeingStartedClassName);
            logger.info(String.format("initCoreAppFeatures set mCoreAppFeatureBeingStarted to core app feature whose name is '%s'",
                    this.startingFeature == null ? "null" : this.startingFeature.getName()));
        }

        logger.info(String.format("initCoreAppFeatures DONE, features are '%s'", mGraph.describe()));
    }

    /** Common actions after all core app features started or have finished attempting to start. */
    private void notifyAllStarted() {
        logger.info("onCoreAppFeaturesAllStarted START, asking MainActivity to update its activate state and continue");
        // This is the only place ALL_STARTED is handed to the start state.
        mStartAllCoreAppFeatures.postValue(CoreAppFeatureStartStateEnum.ALL_STARTED);
        logger.info("onCoreAppFeaturesAllStarted DONE");
    }

    /**
     * Starts the background-only core app features.<br></br><br></br>
     * A background feature is started if its needed permission (if any) has been granted.
     *
     * @param checkIsGranted Determines whether to check if the permission
     *                       required by a feature has been granted and consented
     *                       prior to starting it.
     */
    private void startAllBackgroundFeatures(boolean checkIsGranted) {
        logger.info("startAllBackgroundCoreAppFeatures START");

        FeaturePermissionsManager featurePermissionsManager = SavvyConnectApplication.getFeaturePermissionsManager();
        AbstractCoreAppFeature backgroundCoreFeature;

        // Walks the same chain as the foreground sequence, from the pulse report feature through
        // getNextFeature(..., true), but starts only features whose isBackgroundOnly is true.
        for (backgroundCoreFeature = mGraph.getPulseReportFeature(); backgroundCoreFeature != null;
             backgroundCoreFeature = mGraph.getNextFeature(backgroundCoreFeature, true)) {

            // isBackgroundOnly true marks a background-only feature. getNextCoreAppFeature passes over
            // these, so the foreground sequence does not start them.
            if (backgroundCoreFeature.isBackgroundOnly()) {

                FeaturePermissionEnum featurePermission = backgroundCoreFeature.getPermission();
                logger.info(String.format("startAllBackgroundCoreAppFeatures processing background core app feature '%s' " +
                        "which requires app feature permission '%s'", backgroundCoreFeature, featurePermission));

                // A null permission means the feature needs none. With checkIsGranted false, every
                // background feature starts whatever its grants.
                if (!checkIsGranted || featurePermission == null ||
                        featurePermissionsManager.isGrantedAndConsented(featurePermission)) {
                    logger.info(String.format("startAllBackgroundCoreAppFeatures starting background-only feature '%s'", backgroundCoreFeature));
                    // The manager itself is the handler here. Background completions go to the
                    // consent-store onFeatureStartComplete below, not to the foreground sequencing
                    // callback.
                    backgroundCoreFeature.startFeature(this);
                } else {
                    logger.info(String.format("startAllBackgroundCoreAppFeatures sees permission '%s' HAS NOT been granted and consented, will not start background-only feature '%s'", featurePermission, backgroundCoreFeature));
                }
            }
        }
        logger.info("startAllBackgroundCoreAppFeatures DONE");
    }

    //Setter

    /**
     * Sets the currently starting core app feature.
     */
    public void markFeatureStarting(AbstractCoreAppFeature starting) {
        logger.info(String.format("coreAppFeatureIsStarting START for coreAppFeature '%s'", starting));

        // Null removes the persisted key, so a later launch restores no in-progress feature. The
        // full class name is stored because initCoreAppFeatures looks it up with
        // findFeatureByClass.
        if (starting == null) {
            PreferenceUtil.removeKey(SavvyConnectApplication.getAppContext(),
                    PreferenceKey.KEY_CORE_APP_FEATURE_BEING_STARTED);
        } else {
            PreferenceUtil.setString(SavvyConnectApplication.getAppContext(),
                    PreferenceKey.KEY_CORE_APP_FEATURE_BEING_STARTED, starting.getClass().getName());
        }

        this.startingFeature = starting;

        logger.info(String.format("coreAppFeatureIsStarting DONE, mCoreAppFeatureBeingStarted is now '%s'", starting));
    }

    /** @return All the core app features managed. */
    public List<AbstractCoreAppFeature> getAllCoreAppFeatures() {
        logger.info("getAllCoreAppFeatures START");
        List<AbstractCoreAppFeature> coreAppFeatures = mGraph.getFeatures();
        logger.info(String.format("getAllCoreAppFeatures DONE, returning '%s' core app features: '%s'",
                coreAppFeatures == null ? "null" : coreAppFeatures.size(), coreAppFeatures));
        return coreAppFeatures;

    }

    //Getters

    /**
     * @return The object for the requested core app feature. Null if the class
     * does not exist.
     */
    public AbstractCoreAppFeature getCoreAppFeatureByName(String classCanonicalName) {
        logger.info(String.format("getCoreAppFeature START for '%s'", classCanonicalName));
        AbstractCoreAppFeature coreAppFeature = null;

        if (mGraph != null) {
            coreAppFeature = mGraph.findFeatureByClass(classCanonicalName);
        }

        logger.info(String.format("getCoreAppFeature DONE for '%s', returning object " +
                        "with class '%s' and name '%s'",
                classCanonicalName,
                coreAppFeature == null ? "null" : coreAppFeature.getClass().getSimpleName(),
                coreAppFeature == null ? "null" : coreAppFeature.getName()));
        return coreAppFeature;
    }

    /**
     * Holds the last value given to markFeatureStarting, or the one restored at construction. It
     * is null once the whole sequence has finished.
     */
    public AbstractCoreAppFeature getStartingCoreAppFeature() {
        logger.info(String.format("getCurrentlyStartingCoreAppFeature returning '%s'",
                this.startingFeature));
        return startingFeature;
    }

    /**
     * Returns the next foreground feature to start; null input starts from the pulse report
     * feature. Each inactive or background-only candidate is skipped by recursing past it, so
     * recursion depth grows with the run of skipped features. Null means the chain has ended.
     */
    public AbstractCoreAppFeature getNextCoreAppFeature(final AbstractCoreAppFeature coreAppFeature) {
        logger.info(String.format("getNextCoreAppFeature START for core app feature '%s'",
                coreAppFeature == null ? "NULL" : coreAppFeature.toString()));

        AbstractCoreAppFeature next;

        if (coreAppFeature == null) {
            logger.info("getNextCoreAppFeature sees this is first feature");
            next = mGraph.getPulseReportFeature();
        } else {
            next = mGraph.getNextFeature(coreAppFeature, true);
        }

        logger.info(String.format("getNextCoreAppFeature found next feature after core app feature '%s' is '%s'",
                coreAppFeature == null ? "NULL" : coreAppFeature.toString(),
                next == null ? "null" : next.toString()));

        if (next == null) {
            logger.info("getNextCoreAppFeature sees there is no nextFeature, will return null");
        } else {

            logger.info(String.format("getNextCoreAppFeature sees next core app feature after '%s' is '%s'",
                    coreAppFeature == null ? "NULL" : coreAppFeature.toString(), next));

            if (!next.isActive()) {
                logger.info(String.format("getNextCoreAppFeature sees next core app feature '%s' is inactive, skipping it", next));
                next = getNextCoreAppFeature(next);
            } else if (next.isBackgroundOnly()) {
                logger.info(String.format("getNextCoreAppFeature sees next core app feature '%s' is a background-only feature, skipping it", next));
                next = getNextCoreAppFeature(next);
            }
        }

        logger.info(String.format("getNextCoreAppFeature DONE for core app feature '%s', returning '%s'",
                coreAppFeature == null ? "NULL" : coreAppFeature.toString(),
                next != null ? next.toString() : "NULL"));
        return next;
    }

    /**
     * Starts the specified app feature.<br></br><br></br>
     *
     * @param coreAppFeature The app feature to start.
     */
    public void startCoreAppFeature(AbstractCoreAppFeature coreAppFeature) {
        // coreAppFeature must not be null; toString is called on it before any check.
        logger.info(String.format("startCoreAppFeature START for '%s'", coreAppFeature.toString()));

        if (coreAppFeature.isActive()) {

            logger.info(String.format("startCoreAppFeature " +
                    "sees core app feature '%s' is active, will start it", coreAppFeature));

            // Persisted before the start begins, so a restart during a long start, such as waiting
            // for the VPN, restores this feature.
            markFeatureStarting(coreAppFeature);

            // Posted for every foreground feature, so observers may see STARTING several times
            // before ALL_STARTED.
            mStartAllCoreAppFeatures.postValue(CoreAppFeatureStartStateEnum.STARTING);

            // When a disclosure is still needed, nothing here completes the feature. The sequence
            // pauses with STARTING posted and this feature persisted as starting, and nothing in
            // this class resumes it.
            if (coreAppFeature.needsDisclosure()) {
                logger.info(String.format("startCoreAppFeature " +
                        "sees prominent disclosure is required to display, " +
                        "will NOT start the core app feature '%s'", coreAppFeature));
            }  else {
                logger.info(String.format("startCoreAppFeature sees prominent disclosure is NOT required to display, " +
                        "starting the core app feature '%s'", coreAppFeature));
                // Foreground features report to the sequencing callback, whose completion starts
                // the next feature.
                coreAppFeature.startFeatureAsync(mCoreAppFeatureStatusCallback);
            }
        } else {
            logger.info(String.format("startCoreAppFeature " +
                    "sees core app feature '%s' is NOT active, marking it complete immediately", coreAppFeature));
            // An inactive feature counts as a successful start so the chain moves on. This runs
            // synchronously and can recurse into the next start.
            mCoreAppFeatureStatusCallback.onFeatureStartComplete(coreAppFeature, true);
        }

        logger.info(String.format("startCoreAppFeature DONE for '%s'", coreAppFeature));
    }

    //Features
    //Methods dealing with the starting of all core software modules.

    /** Starts all the core app features. */
    public void startCoreAppFeatures(boolean backgroundServicesOnly, final boolean checkIsGranted) {
        logger.info(String.format("startCoreAppFeatures START '%s'", !backgroundServicesOnly ? "for all core app features" : " for background core app features"));

        // Run background only features in the background.
        // Background features are dispatched before the foreground sequence begins and run on an
        // executor thread, so their starts may overlap the foreground ones.
        AppExecutors.getInstance().execute(() -> startBackgroundFeatures(checkIsGranted));

        if (backgroundServicesOnly) {
            logger.info("startCoreAppFeatures will NOT start foreground core app features");
        } else {

            logger.info("startCoreAppFeatures requesting first foreground core app feature to be started");

            // Null asks for the first foreground feature in the chain.
            AbstractCoreAppFeature coreAppFeature = getNextCoreAppFeature(null);

            // With no foreground feature, ALL_STARTED is posted at once, without STARTING first.
            if (coreAppFeature == null) {
                logger.info("startCoreAppFeatures sees there are no core app features to be started");
                notifyAllStarted();
            } else {
                logger.info(String.format("startCoreAppFeatures sees first coreAppFeature to be started is '%s'", coreAppFeature));
                startCoreAppFeature(coreAppFeature);
            }
        }

        logger.info(String.format("startCoreAppFeatures DONE '%s'", !backgroundServicesOnly ? "for all core app features" : " for background core app features"));
    }

    /** Starts the background core app features. */
    private void startBackgroundFeatures(boolean checkIsGranted) {
        startAllBackgroundFeatures(checkIsGranted);
    }

    /** Callback for the completion of the start of a foreground core app feature. */
    private class FeatureStatusCallback implements CoreAppFeatureStatusCallbackInterface {
        /**
         * Method that is called when the start of a coreAppFeature completes. This could be
         * a success or failure.<br></br><br></br>Attempts to start the next feature in the chain.
         *
         * @param coreAppFeature The coreAppFeature that finished starting.
         * @param bSuccess       If the start was successful.
         */
        @Override
        public void onFeatureStartComplete(AbstractCoreAppFeature coreAppFeature, boolean bSuccess) {
            // Success and failure both advance the chain: success through getNextCoreAppFeature
            // with its skips, failure through getNextAfterFailure.
            logger.info(String.format("CoreAppFeatureStatusCallback.featureStartComplete START for core app feature '%s', bSuccess='%s'",
                    coreAppFeature.toString(), bSuccess));

            AbstractCoreAppFeature nextCoreAppFeature;

            if (bSuccess) {
                nextCoreAppFeature = getNextCoreAppFeature(coreAppFeature);
            } else {
                //Do not stop the start process when an error happens,
                //just continue with the next available core app feature.
                nextCoreAppFeature = getNextAfterFailure(coreAppFeature);
            }

            //If finished all the core app features, report that all have started.
            if (nextCoreAppFeature != null) {
                logger.info(String.format("CoreAppFeatureStatusCallback.featureStartComplete sees next core app feature is '%s'", nextCoreAppFeature));
                startCoreAppFeature(nextCoreAppFeature);
            } else {
                logger.info("CoreAppFeatureStatusCallback.featureStartComplete sees all core app features have been started");
                // Cleared before ALL_STARTED is posted, so observers reacting to it see no feature
                // starting and find the preference key already removed.
                markFeatureStarting(null);
                notifyAllStarted();
            }

            logger.info(String.format("CoreAppFeatureStatusCallback.featureStartComplete DONE for core app feature '%s'", coreAppFeature));
        }
    }

    /** Activates the permission of a started background feature in the consent store. */
    @Override
    public void onFeatureStartComplete(AbstractCoreAppFeature coreAppFeature, boolean bSuccess) {
        // Reached from background starts, which pass this manager as handler. Only a feature that
        // started has its permission activated.
        if (bSuccess) {
            FeatureConsentStore.getInstance().activateFeature(coreAppFeature.getPermission());
        }
    }

    public Set<FeaturePermissionEnum> getRequiredPermissions() {
        return mGraph.getPermissions();
    }

    public LiveData<CoreAppFeatureStartStateEnum> getStartState() {
        // Exposed as LiveData so callers can observe the start state without changing it.
        return mStartAllCoreAppFeatures;
    }
}
