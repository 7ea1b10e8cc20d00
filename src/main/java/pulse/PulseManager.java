/*
 * Collects a pulse report in memory from metric update calls, mirrors each update into the
 * persisted PulseMetrics, and sends the report through PulseService from a periodic background
 * worker. The constructor restores the saved report, creates the LuthWorkManager for
 * PulseReportWorker and registers listeners. Config changes then reschedule the worker, and loss
 * of the ODM permission stops it. Each run checks the ODM permission, sends only if the pulse
 * interval has passed since the last-sample timestamp in PulseMetrics, then reschedules. A
 * successful send clears PulseMetrics, which moves that timestamp to now and starts the next
 * interval.
 */
package pulse;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.appfeaturepermissions.FeaturePermissions;
import com.dalvador.client.http.HttpConnStatus;
import com.dalvador.client.openvpn.core.NetworkStatus;
import com.dalvador.client.pulse.PulseReport;
import com.dalvador.client.workmanager.LuthWorkManager;
import com.dalvador.client.workmanager.LuthWorker;
import com.dalvador.client.workmanager.PulseConfigWorker;
import com.dalvador.client.workmanager.PulseReportWorker;
import com.dalvador.core.service.pulse.domain.PulseConfiguration;

import activation.DeviceActivationManager;
import app.pulse.PulseService;
import app.time.NetworkUtil;

import config.ConfigListener;

import background.BackgroundTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


/**
 * Class which handles generation and sending of pulse reports
 */
public class PulseManager implements BackgroundTask {

    private static final Logger LOG = LoggerFactory.getLogger(PulseManager.class);

    private final PulseConfigManager configManager;
    private final LuthWorkManager workManager;

    /**
     * This is the report being built. It is replaced with a fresh instance on every send attempt,
     * and every read or replacement happens while holding lock.
     */
    private PulseReport pulseReport;

    /**
     * This monitor guards pulseReport only. executeBackgroundWork synchronizes on this object
     * instead, so metric updates can still run while a background send is in progress.
     */
    private final Integer lock = 0;
    /**
     * Kept as fields so each listener is one fixed object rather than a new method-reference
     * instance per use.
     */
    private final ConfigListener<PulseConfiguration> configurationListener = this::onConfigurationUpdated;
    private final ConfigListener<FeaturePermissions> permissionsListener = this::onFeaturePermissionsChanged;

    public PulseManager() {

        // The saved report is restored before any listener is registered, so updates and sends
        // start from the persisted state.
        synchronized(lock) {
            this.pulseReport = new PulseReport();
            pulseReport.loadFromSharedPreferences();
        }

        workManager = new LuthWorkManager(
                                        PulseReportWorker.class,
                                        true,
                                        SavvyConnectApplication.getAppContext(),
                                                    R.string.worker_pulse_report_genetare_send);

        // Sets up listeners for the config and permission data so that sampling can be started/stopped
        // as those properties change.
        configManager = new PulseConfigManager();
        // workManager and configManager are both assigned before the listeners are added. Both
        // callbacks reach restartSampling or stopSampling, which use those fields.
        configManager.addListener(configurationListener);

        SavvyConnectApplication.getFeaturePermissionsManager().addListener(permissionsListener);

    }

    private void handleReportGenerationAndSend() {

        LOG.info("handleReportGenAndSendWork START");

        long currentTimestamp = System.currentTimeMillis();
        // If PULSE_LAST_SAMPLE_TIMESTAMP was never written it reads as 0, which makes the elapsed
        // time the whole epoch time and forces a send. Example: with a 3600-second interval the
        // threshold is 3,600,000 ms, so 1,000,000 ms elapsed means wait and 4,000,000 ms means
        // send. The threshold is an int product, so intervals above 2,147,483 seconds wrap.
        long timeSinceLastSample = currentTimestamp - PulseMetrics.getInstance().getPulseLastSampleTimestamp();

        // If the current interval since last report generation is less than the max, don't do anything
        if (timeSinceLastSample < (configManager.resolvePulseInterval() * 1000)) {
            // Waiting updates no timestamp, so the next scheduled run re-checks against the same
            // starting point.
            LOG.info(String.format("handleReportGenAndSendWork sees last report was generated %s ms ago, waiting until it has been at least '%s' ms ", timeSinceLastSample, (configManager.resolvePulseInterval() * 1000) ));

        } else {
            LOG.info(String.format("handleReportGenAndSendWork sees last report was generated %s ms ago, which is beyond interval of %s, WILL GENERATE AND SEND REPORT ", timeSinceLastSample, (configManager.resolvePulseInterval() * 1000) ));
            // When offline, nothing is sent or recorded and the last-sample timestamp is
            // unchanged, so the next run tries again straight away.
            try {
                // Need a network connection to do this
                if (hasNetworkConnection()) {
                    sendAndCreateReport();
                }
            }
            catch(Exception e) {
                // sendAndCreateReport catches its own errors, so this handler mostly covers the
                // network check.
                LOG.error(String.format("handleReportGenAndSendWork caught exception sending report: '%s'", e.getMessage()));
            }
        }

        LOG.info("handleReportGenAndSendWork DONE");
    }

    private boolean hasNetworkConnection() {

        LOG.info("hasNetworkConnection START");

        boolean result = NetworkUtil.isConnected(SavvyConnectApplication.getAppContext());

        if (!result) {
            LOG.info("hasNetworkConnection sees no network connection is available");
        }

        LOG.info(String.format("hasNetworkConnection DONE, returning '%s'", result));

        return result;
    }

    /**
     * The passed configuration is not read here; restartSampling re-resolves the interval through
     * configManager.
     */
    private void onConfigurationUpdated(PulseConfiguration configuration) {

        LOG.info("PulseConfigurationUpdate START");

        // Reschedule work since the interval may have changed
        restartSampling();

        LOG.info("PulseConfigurationUpdate END");
    }

    private void onFeaturePermissionsChanged(FeaturePermissions permissions) {

        LOG.info("FeaturePermissionsChanged");

        // If the permission is granted and consented, scheduling restarts with the current
        // interval. Any other state cancels the report worker.
        if (permissions.isGrantedAndConsented(FeaturePermissionEnum.ODM)) {
            LOG.info("FeaturePermissionsChanged sees ODM permission IS granted and consented");
            restartSampling();
        }
        else {
            LOG.info("FeaturePermissionsChanged sees ODM permission IS NOT granted and/or NOT consented");
            stopSampling();
        }

        LOG.info("FeaturePermissionsChanged COMPLETE");
    }

    private void restartSampling() {
        LOG.info("restartSampling START");

        // The permission is checked again here because config updates also reach this method, and
        // they must not schedule work while the ODM permission is withheld.
        if (!SavvyConnectApplication.getFeaturePermissionsManager().isGrantedAndConsented(FeaturePermissionEnum.ODM)) {
            LOG.info("restartSampling sees ODM permission not granted, will not schedule pulse report work");
        }
        else {
            LOG.info("restartSampling sees ODM permission IS granted, WILL schedule pulse report work");
            // The interval is in seconds, as resolved by PulseConfigManager.
            workManager.ensureScheduledAtInterval(SavvyConnectApplication.getAppContext(),configManager.resolvePulseInterval());
        }

        LOG.info("restartSampling END");
    }

    private void sendAndCreateReport() {

        LOG.info("sendAndCreateReport START");

        try {
            String reportData;

            // generate a copy of the pulse report for sending and reset for next report
            synchronized(lock) {
                // Snapshot and reset happen together under lock, so no update can land between
                // serializing and replacing the report. The network call then runs outside the
                // lock. If sending fails, the old report is not restored.
                pulseReport.finalizeReportForSend();
                reportData = pulseReport.toJson();
                this.pulseReport = new PulseReport();
            }

            PulseService service = new PulseService();
            String deviceId = DeviceActivationManager.getDeviceID();

            LOG.info(String.format("sendAndCreateReport sending pulse report for deviceId '%s'", deviceId ));

            // A null response is treated as SUCCESS.
            DeviceRegistrationData response = service.sendPulseReport(deviceId,reportData,false);
            // A non-null response contributes its own status, and any status other than SUCCESS
            // counts as a failure.
            HttpConnStatus httpStatus = (response == null ? HttpConnStatus.SUCCESS : response.getResponseStatus());

            if (httpStatus.equals(HttpConnStatus.SUCCESS)) {
                LOG.info( "sendAndCreateReport received SUCCESS response");
                recordSendSuccess();
            } else {
                // response is non-null on this branch because a null response was already mapped
                // to SUCCESS.
                LOG.info(String.format("sendAndCreateReport failed to send pulse report, status_code='%s', response='%s'", httpStatus, response.getResponse().toString()));
                recordSendFailure();
            }
        }
        catch(Exception e) {
            // Any exception counts as a failed send, including one from the snapshot or from the
            // device ID lookup.
            LOG.error(String.format("sendAndCreateReport caught exception creating or sending pulse report: '%s' ", e.getMessage()));
            recordSendFailure();
        }

        LOG.info("sendAndCreateReport END");
    }

    private void stopSampling() {

        LOG.info("stopSampling cancelling all workers");

        if (workManager != null) {
            LOG.info("stopSampling cancelling report generation/transmit work");
            workManager.stopWorker();
        }

        LOG.info("stopODMSampling DONE");
    }

    // When sending a report fails, record the failure and the network media involved
    private void recordSendFailure() {

        LOG.info("updatePulseSendFailed START");

        // A null media means no active network. It is stored as a fixed label, so the failure
        // record always has a media value.
        String pulseReportFailedSendMedia = NetworkStatus.getCurrentMedia();
        if (pulseReportFailedSendMedia == null) {
            pulseReportFailedSendMedia = "No network connection";
        }

        // sendAndCreateReport has already replaced the report by this point, so the failure
        // normally lands in the new report, which the next send carries.
        synchronized(lock) {
            pulseReport.updatePulseSendFailed(pulseReportFailedSendMedia);
        }

        // Track this as a stand-alone value too
        PulseMetrics.getInstance().savePulseFailure(pulseReportFailedSendMedia);

        LOG.info("updatePulseSendFailed END");
    }

    // When a report is sent, record the success
    private void recordSendSuccess() {

        // Success clears PulseMetrics, which also sets the last-sample timestamp to now. A failure
        // leaves that timestamp alone, so a failed send is retried on the next run rather than
        // after a full interval.
        LOG.info("updatePulseSendSuccess START");

        synchronized(lock) {
            pulseReport.updatePulseSendSuccess();
        }

        // When this is called new pulse report begins so can clear metrics
        PulseMetrics.getInstance().clearMetrics();

        LOG.info("updatePulseSendSuccess END");
    }

    // PULSE (CONFIGURATION) RELATED METHODS ===============================

    // Implement BackgroundTask
    // - all work processed here is synchronized
    @Override
    public synchronized void executeBackgroundWork() {

        // Synchronized on this, so overlapping worker runs and doWorkNow calls run one at a time.
        // It does not block metric updates, which use lock.
        LOG.info("executeBackgroundWork START");

        if (!SavvyConnectApplication.getFeaturePermissionsManager().isGrantedAndConsented(FeaturePermissionEnum.ODM)) {
            LOG.info("executeBackgroundWork sees ODM app feature permission NOT granted or NOT consented, will not do work");
        }
        else {
            LOG.info("executeBackgroundWork sees ODM app feature permission is granted, will do work");
            handleReportGenerationAndSend();

            // Reschedule this worker
            LOG.info("executeBackgroundWork rescheduling worker");
            // Rescheduled after every permitted run, whether or not a report was sent, using the
            // interval resolved at this moment. Without permission the worker is not rescheduled.
            workManager.rescheduleWorker(SavvyConnectApplication.getAppContext(),configManager.resolvePulseInterval());
        }

        LOG.info("executeBackgroundWork END");
    }

    /**
     * Interface for external mechanisms that can be used to trigger the manager to do its work immediately.
     * @param worker The worker whose work should be done now
     */
    public void doWorkNow(LuthWorker worker) {
        // A null worker throws here before any check.
        LOG.info(String.format("doWorkNow called for worker class '%s'", worker.getWorkerName()));

        // The permission check comes first, so even config fetches are refused when ODM is not
        // granted and consented.
        if (!SavvyConnectApplication.getFeaturePermissionsManager().isGrantedAndConsented(FeaturePermissionEnum.ODM)) {
            LOG.info("doWorkNow sees ODM app feature permission NOT granted or NOT consented, will not restart sampling");
        } else if (worker instanceof PulseConfigWorker) {
            // Config work is delegated to PulseConfigManager, while report work follows the same
            // path as a scheduled run.
            configManager.doWorkNow(worker);
        } else if (worker instanceof PulseReportWorker) {
            executeBackgroundWork();
        } else {
            LOG.error(String.format("doWorkNow called for unsupported worker class '%s'", worker.getWorkerName()));
        }
    }

    public void onReboot() {
        LOG.info("onReboot START");
        // Lifecycle events are forwarded only to configManager.
        configManager.onReboot();
        LOG.info("onReboot END");
    }

    public void onScreenUnlock() {
        LOG.info("onScreenUnlock START");
        configManager.onScreenUnlock();
        LOG.info("onScreenUnlock END");
    }

    public void onStart() {
        LOG.info("onStart START");
        configManager.onStart(false);
        LOG.info("onStart END");
    }

    public void recordCrash(long timestamp, String stacktrace, String thread) {
        LOG.info("recordCrash START");

        synchronized (lock) {
            // The crash data copy is written to PulseMetrics inside the lock, so the stored JSON
            // matches the report exactly as just updated, with no other update in between.
            pulseReport.recordCrash(timestamp, stacktrace, thread);

            // Keep a copy of the crash report data in the pulse metrics
            PulseMetrics.getInstance().setPulseCrashReports(pulseReport.getCrashReportData().toJsonString());
        }

        LOG.info("recordCrash END");
    }

    public void updateODMFailure(int size) {
        LOG.info("updateODMFailure START");

        synchronized(lock) {
            // Each update method follows the same pattern: change the in-memory report under lock,
            // then persist the values to PulseMetrics outside the lock. There they survive
            // restarts and are cleared only by a successful send.
            pulseReport.updateODMFailure(size);
        }

        PulseMetrics.getInstance().saveOdmFailed(size);

        LOG.info("updateODMFailure END");
    }

    public void updateODMFirstLastTimestampMetrics(int count, String firstTimstamp, String lastTimestamp) {
        LOG.info("updateODMFirstLastTimestampMetrics START");

        synchronized(lock) {
            pulseReport.updateODMFirstLastTimestampMetrics(count,firstTimstamp,lastTimestamp);
        }

        // Queue values overwrite earlier ones in PulseMetrics rather than adding up.
        PulseMetrics.getInstance().saveOdmQueue(count, firstTimstamp, lastTimestamp);

        LOG.info("updateODMFirstLastTimestampMetrics END");
    }

    public void updateODMSuccess(int numReports, long lastReportGenTimeMillis) {
        LOG.info("updateODMSuccess START");

        synchronized (lock) {
            pulseReport.updateODMSuccess(numReports, lastReportGenTimeMillis);
        }

        // This also raises the persisted success count by exactly one, whatever numReports is.
        PulseMetrics.getInstance().saveOdmSuccess(numReports, lastReportGenTimeMillis);

        LOG.info("updateODMSuccess END");
    }

    public void updatePulseReportExtractAttempt(int reportQSize, int reportsRejectedAtExtractTime) {
        LOG.info("updatePulseReportExtractAttempt START");

        synchronized (lock) {
            pulseReport.updatePulseReportExtractAttempt(reportQSize, reportsRejectedAtExtractTime);
        }

        // this gets report Q size, rejected reports at fetch time
        PulseMetrics.getInstance().saveReportExtractAttempt(reportQSize, reportsRejectedAtExtractTime);

        LOG.info("updatePulseReportExtractAttempt END");
    }

    public void updatePulseReportNotAddedMetrics(int sampleReportsCount, int sampleReportsJsonLength) {
        LOG.info("updatePulseReportNotAddedMetrics START");

        synchronized (lock) {
            // PulseMetrics adds the sample count to its running total but counts each call as a
            // single rejection.
            pulseReport.updatePulseReportNotAddedMetrics(sampleReportsCount, sampleReportsJsonLength);
        }

        // this updates reports rejected at gen time, reports not added error values
        PulseMetrics.getInstance().saveReportNotAdded(sampleReportsCount, sampleReportsJsonLength);

        LOG.info("updatePulseReportNotAddedMetrics END");
    }

    public PulseConfigManager getConfigManager() {
        // Lets other code reach the same config manager whose listener drives this manager's
        // scheduling.
        return this.configManager;
    }
}
