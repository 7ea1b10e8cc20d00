/*
 * Ties ODM sampling and reporting to the ODM feature permission and to the ODM configuration.
 * Listeners registered on start, reboot, upgrade and low-power recovery turn config updates into a
 * restart of sampling. They turn permission updates into either a restart or a full stop of the
 * sampling service and both report workers. Periodic workers call back into doWorkNow and
 * background runs call executeBackgroundWork, and both recheck consent before generating or
 * sending reports through ReportProcessor. Report metrics arriving from listeners are published
 * through one LiveData that all instances share.
 */
package com.dalvador.client.odm;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.appfeaturepermissions.FeaturePermissions;
import com.dalvador.client.odm.config.ODMConfigProperties;
import com.dalvador.client.workmanager.LuthWorkManager;
import com.dalvador.client.workmanager.LuthWorker;
import com.dalvador.client.workmanager.ODMConfigurationWorker;
import com.dalvador.client.workmanager.ODMReportGenerateWorker;
import com.dalvador.client.workmanager.ODMReportSendWorker;

import background.BackgroundTask;
import config.ConfigListener;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionsManager;
import app.odm.OdmConfigService;
import app.reports.ODMReportMetrics;
import app.reports.ODMReportMetricsListener;
import app.reports.ReportProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ODM entry point and manager for controlling start/stop/alter ODM and
 * scheduling and kicking off ODM report generation and sending.
 */
public class ODMManager implements BackgroundTask, ODMReportMetricsListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(
            ODMManager.class);

    /**
     * Static, so every manager instance publishes into and hands out the same LiveData. postValue
     * may be called from any thread, and when several posts arrive before the main thread
     * dispatches them, observers see only the last.
     */
    private static final MutableLiveData<ODMReportMetrics> metricsLiveData =
            new MutableLiveData<>();
    private final OdmConfigService configService;
    /**
     * The listener lambdas are kept in final fields so registerListeners passes the same object to
     * removeListener and addListener; a fresh lambda on each call could never be matched for
     * removal.
     */
    private final ConfigListener<ODMConfigProperties> configListener
            = odmConfigProperties -> onODMConfigUpdate(odmConfigProperties);
    private final ConfigListener<FeaturePermissions> permissionsListener
            = featurePermissions -> onFeaturePermissionsUpdate(
            featurePermissions);
    /**
     * One manager per worker type: generation is scheduled on the report generation interval and
     * sending on the transmit interval, in restartSampling, handleReportGenAndSendWork and
     * doWorkNow alike.
     */
    private final LuthWorkManager reportGenWorkManager;
    private final LuthWorkManager reportSendWorkManager;

    public ODMManager() {
        LOGGER.info("LuthODMManager public constructor START");
        configService = new OdmConfigService();
        reportGenWorkManager = new
                LuthWorkManager(ODMReportGenerateWorker.class,
                true, SavvyConnectApplication
                .getAppContext(), R.string
                .worker_odm_report_generation);
        reportSendWorkManager = new
                LuthWorkManager(ODMReportSendWorker.class,
                true, SavvyConnectApplication
                .getAppContext(), R.string
                .worker_odm_report_send);
        LOGGER.info("LuthODMManager public constructor DONE");
    }

    /**
     * Reached through permissionsListener. A grant with consent goes through restartSampling,
     * which checks consent again through the permissions manager; anything else stops the service
     * and cancels both workers.
     */
    private void onFeaturePermissionsUpdate(
            FeaturePermissions featurePermissions) {
        LOGGER.info("ConfigChangeListener.onConfigurationUpdate START");
        if (featurePermissions.isGrantedAndConsented(FeaturePermissionEnum.ODM)) {
            LOGGER.info("ConfigChangeListener.onConfigurationUpdate " +
                    "sees ODM permission IS granted and consented");
            startODMSampling();
        } else {
            LOGGER.info("ConfigChangeListener.onConfigurationUpdate " +
                    "sees ODM permission IS NOT granted and/or NOT consented");
            stopODMSampling();
        }
        LOGGER.info("ConfigChangeListener.onConfigurationUpdate DONE");
    }

    /**
     * Each pair removes before it adds, so the repeated calls from onStart and onReboot aim to
     * leave a single registration per source. This manager itself listens to ReportProcessor and
     * LuthODMService for metrics changes.
     */
    private void registerListeners() {
        LOGGER.info("registerListeners START");
        configService.removeListener(configListener);
        configService.addListener(configListener);
        FeaturePermissionsManager featureConfig =
                SavvyConnectApplication.getFeaturePermissionsManager();
        featureConfig.removeListener(permissionsListener);
        featureConfig.addListener(permissionsListener);
        ReportProcessor reportProcessor = ReportProcessor.getInstance();
        reportProcessor.removeListener(this);
        reportProcessor.addListener(this);
        LuthODMService.removeListener(this);
        LuthODMService.addListener(this);
        LOGGER.info("registerFeaturePermissionAndODMConfigChangeListeners " +
                "DONE");
    }

    /**
     * Checks that ODM is granted and consented. Without both it schedules nothing, and it does not
     * stop work that is already running.
     */
    private void restartSampling() {
        LOGGER.info("restartSampling START");
        FeaturePermissionsManager fpm = SavvyConnectApplication
                .getFeaturePermissionsManager();
        if (!fpm.isGrantedAndConsented(FeaturePermissionEnum.ODM)) {
            LOGGER.info("restartSampling sees ODM permission not " +
                    "granted or not consented, will not schedule generate and send report " +
                    "work");
        } else {
            LOGGER.info("restartSampling sees ODM permission IS " +
                    "granted, WILL schedule generate and send report work" +
                    " and also start LuthODMService");
            // The sampling service is started before the workers are scheduled, and the config is
            // read once so both intervals come from the same snapshot.
            LuthODMService.startService();
            ODMConfigProperties configProperties = getConfigProperties();
            reportGenWorkManager.ensureScheduledAtInterval(
                    SavvyConnectApplication.getAppContext(),
                    configProperties.getReportGenerationInterval());
            reportSendWorkManager.ensureScheduledAtInterval(
                    SavvyConnectApplication.getAppContext(),
                    configProperties.getTransmitInterval());
        }
        LOGGER.info("restartSampling DONE");
    }

    /**
     * Generates and then sends with one config snapshot, then makes sure both periodic workers are
     * still scheduled at their intervals.
     */
    private void handleReportGenAndSendWork() {
        LOGGER.info("handleReportGenAndSendWork START");
        ODMConfigProperties configProperties = getConfigProperties();
        handleReportGenWork(configProperties);
        handleReportSendWork(configProperties);
        reportGenWorkManager.ensureScheduledAtInterval(
                SavvyConnectApplication.getAppContext(),
                configProperties.getReportGenerationInterval());
        reportSendWorkManager.ensureScheduledAtInterval(
                SavvyConnectApplication.getAppContext(),
                configProperties.getTransmitInterval());
        LOGGER.info("handleReportGenAndSendWork DONE");
    }

    private void handleReportGenWork(ODMConfigProperties configProperties) {
        LOGGER.info("handleReportGenWork START");
        // Passes the per-request report bounds and both intervals from the given config.
        ReportProcessor.getInstance().generateReports(
                configProperties.getMaxReportsPerRequest(),
                configProperties.getMinReportsPerRequest(),
                configProperties.getReportGenerationInterval(),
                configProperties.getTransmitInterval());
        LOGGER.info("handleReportGenWork DONE");
    }

    private void handleReportSendWork(ODMConfigProperties configProperties) {
        LOGGER.info("handleReportSendWork START");
        ReportProcessor.getInstance().sendReports(
                configProperties.getMaxReportsPerRequest(),
                configProperties.getMinReportsPerRequest(),
                configProperties.getReportGenerationInterval(),
                configProperties.getTransmitInterval());
        LOGGER.info("handleReportSendWork DONE");
    }

    private void startODMSampling() {
        LOGGER.info("startODMSampling START");
        restartSampling();
        LOGGER.info("startODMSampling DONE");
    }

    /**
     * Stops the service first, then cancels each worker; unlike restartSampling it does not look
     * at the permission at all.
     */
    private void stopODMSampling() {
        LOGGER.info("stopODMSampling START");
        LuthODMService.stopService();
        if (reportGenWorkManager != null) {
            LOGGER.info("stopODMSampling cancelling report generation " +
                    "work");
            reportGenWorkManager.stopWorker();
        }
        if (reportSendWorkManager != null) {
            LOGGER.info("stopODMSampling cancelling report transmission" +
                      " work");
            reportSendWorkManager.stopWorker();
        }
        LOGGER.info("stopODMSampling DONE");
    }

    /**
     * Called by ReportProcessor and LuthODMService once registerListeners has run. A null metrics
     * value is posted as it is; only the log text substitutes "null".
     */
    @Override
    public void onODMReportMetricsChange(ODMReportMetrics odmReportMetrics) {
        LOGGER.info(String.format("onODMReportMetricsChange START for " +
                "metrics '%s'", odmReportMetrics == null ? "null" :
                odmReportMetrics.toString()));
        metricsLiveData.postValue(odmReportMetrics);
        LOGGER.info(String.format("onODMReportMetricsChange DONE for " +
                "metrics '%s'", odmReportMetrics != null ? odmReportMetrics
                .toString() : "null"));
    }

    /**
     * Synchronized on this manager, so overlapping background runs execute one after another.
     * Without grant and consent it only logs and schedules nothing.
     */
    @Override
    public synchronized void executeBackgroundWork() {
        LOGGER.info("executeBackgroundWork START");
        FeaturePermissionsManager fpm = SavvyConnectApplication
                .getFeaturePermissionsManager();

        if (!fpm.isGrantedAndConsented(FeaturePermissionEnum.ODM)) {
            LOGGER.info("executeBackgroundWork sees ODM permission not " +
                    "granted or not consented, will not do work");
        } else {
            LOGGER.info("executeBackgroundWork sees ODM permission IS " +
                    "granted, WILL do work");
            handleReportGenAndSendWork();
        }
        LOGGER.info("executeBackgroundWork DONE");
    }

    /**
     * worker must not be null, because getWorkerName is called before any check. Without
     * permission and consent nothing runs and nothing is rescheduled.
     */
    public void doWorkNow(LuthWorker worker) {
        LOGGER.info(String.format("doWorkNow START for worker class '%s'",
                worker.getWorkerName()));
        FeaturePermissionsManager fpm = SavvyConnectApplication
                .getFeaturePermissionsManager();
        if (!fpm.isGrantedAndConsented(FeaturePermissionEnum.ODM)) {
            LOGGER.info("doWorkNow ODM permission not granted or not consented, will not do work");
        } else {
            LOGGER.info("doWorkNow ODM permission IS granted, WILL do work");
            ODMConfigProperties configProperties = getConfigProperties();
            // Config work goes to the config service and is not rescheduled here; each report
            // branch runs its work once and then reschedules its own worker, generation on the
            // generation interval and sending on the transmit interval.
            if (worker instanceof ODMConfigurationWorker) {
                configService.onWorkerRun(worker);
            } else if (worker instanceof ODMReportGenerateWorker) {
                handleReportGenWork(configProperties);
                reportGenWorkManager.rescheduleWorker(SavvyConnectApplication
                        .getAppContext(), configProperties
                        .getReportGenerationInterval());
            } else if (worker instanceof ODMReportSendWorker) {
                handleReportSendWork(configProperties);
                reportSendWorkManager.rescheduleWorker(SavvyConnectApplication
                        .getAppContext(), configProperties
                        .getTransmitInterval());
            } else {
                LOGGER.error(String.format("doWorkNow called for " +
                                "unsupported worker class '%s'",
                        worker.getWorkerName()));
            }
        }
        LOGGER.info(String.format("doWorkNow DONE for worker class '%s'",
                worker.getWorkerName()));
    }

    /**
     * Returns the shared static LiveData itself after logging its current value; getValue shows
     * the last dispatched value, so a value posted but not yet dispatched does not appear in the
     * log.
     */
    public LiveData<ODMReportMetrics> getOdmReportMetricsLiveData() {
        LOGGER.info("getOdmReportMetricsLiveData START");
        String liveDataString = metricsLiveData == null ? "null LiveData object" : metricsLiveData
                .getValue() == null ? "null LiveData object value" : metricsLiveData.getValue()
                .toString();
        LOGGER.info(String.format("getOdmReportMetricsLiveData DONE, " +
                "returning '%s'", liveDataString));
        return metricsLiveData;
    }

    /**
     * An upgrade takes the reboot path: listeners re-registered, config reset and sampling
     * restarted.
     */
    public void onAppUpgrade() {
        LOGGER.info("onAppUpgrade START");
        onReboot();
        LOGGER.info("onAppUpgrade DONE");
    }

    /**
     * Only logs; a broadcast has no effect on sampling.
     */
    public void onBroadcastReceived() {
        LOGGER.info("onBroadcastReceived START");
        LOGGER.info("onBroadcastReceived DONE");
    }

    /**
     * Recovery from low-power mode reuses the reboot path as well.
     */
    public void onLowPowerModeRecovery() {
        LOGGER.info("onLowPowerModeRecovery START");
        onReboot();
        LOGGER.info("onLowPowerModeRecovery DONE");
    }

    /**
     * Listeners are registered before the reset so any config update the service announces
     * afterwards reaches this manager; sampling is then started directly, still subject to the
     * consent check in restartSampling.
     */
    public void onReboot() {
        LOGGER.info("onReboot START");
        registerListeners();
        configService.reset();
        startODMSampling();
        LOGGER.info("onReboot DONE");
    }

    /**
     * Only asks the config service to refresh; any resulting change to sampling arrives through
     * configListener.
     */
    public void onScreenUnlock() {
        LOGGER.info("onScreenUnlock START");
        configService.refresh();
        LOGGER.info("onScreenUnlock DONE");
    }

    /**
     * Unlike onReboot this does not start sampling directly; it loads config with false and leaves
     * any reaction to the registered listeners.
     */
    public void onStart() {
        LOGGER.info("onStart START");
        registerListeners();
        configService.load(false);
        LOGGER.info("onStart DONE");
    }

    /**
     * Passes the mode value straight to ReportProcessor without checking it.
     */
    public void setSamplingMode(int samplingMode) {
        ReportProcessor.getInstance().collectSamples(samplingMode);
    }

    /**
     * Read on every call rather than cached, so each caller gets whatever getConfigOrDefault
     * returns at that moment.
     */
    public ODMConfigProperties getConfigProperties() {
        return configService.getConfigOrDefault();
    }

    public int getMaxStoredReports() {
        return getConfigProperties().getMaxReportsToStore();
    }

    public OdmConfigService getConfigService() {
        return configService;
    }

    public int getTimeoutThrottle() {
        return getConfigProperties().getTimeoutThrottle();
    }

    /**
     * The incoming properties are not used: any config change restarts sampling, and
     * restartSampling rereads the config through getConfigProperties.
     */
    private void onODMConfigUpdate(ODMConfigProperties configProperties) {
        startODMSampling();
    }

}
