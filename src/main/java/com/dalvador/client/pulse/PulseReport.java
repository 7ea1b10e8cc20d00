package com.dalvador.client.pulse;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Debug;

import androidx.annotation.Keep;

import com.google.gson.GsonBuilder;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.accessibility.activitytrackingsession.metrics.ActivityTrackingSessionMetrics;
import com.dalvador.client.accessibility.metrics.ActivityTrackingMetrics;
import com.dalvador.client.fragmentusage.FragmentUsageMetrics;
import com.dalvador.client.odm.ODMSamplingHandler;
import com.dalvador.client.openvpn.core.NetworkStatus;
import com.dalvador.client.workerstatus.WorkerStatus;
import com.dalvador.core.service.metrics.ServiceEndpointMetrics;
import com.dalvador.core.service.metrics.ServiceMetricsManager;

import activation.DeviceActivationManager;

import java.util.Collection;
import java.util.List;

import pulse.ProcessImportance;
import pulse.PulseMetrics;

import app.time.TimestampFormatter;

/**
 * This class represents a Pulse report which is a JSON string containing
 * all metric data.
 */
@Keep
public class PulseReport {
    /**
     * Read once at construction and again in finalizeReportForSend, so a report built before the
     * ID is known still sends the current one.
     */
    private final PulseData pulse = new PulseData(getDeviceId());
    private final MeteringData metering = new MeteringData();
    /**
     * This field shares its type's name. In this class Java resolves the simple name
     * MeteringSampleData to the field, so the calls below reach this instance.
     */
    private final MeteringSampleData MeteringSampleData = new MeteringSampleData();
    private final RuntimeStats runtimeStats = new RuntimeStats();
    private final MemoryInfoState memoryInfoState = new MemoryInfoState();
    private final ProcessImportance runningAppProcessInfo = new ProcessImportance();

    // for Pulse Report JSON string: RuntimeStats, MemoryInfoState, ProcessImportance, CrashReportData
    private CrashReportData crashReportData = new CrashReportData();

    /**
     * Stays null until finalizeReportForSend runs on API 23 or later. On older devices it is never
     * set.
     */
    private MemoryInfoSummaryStats memoryInfoSummaryStats;

    // for Pulse Report JSON string: Settings
    private SettingsData Settings;

    // for Pulse Report JSON string: VPNMetrics
    private VPNMetrics VPNMetrics;

    // for Pulse Report JSON string: ActivityTrackingMetrics
    private final ActivityTrackingMetrics activityTrackingMetrics = ActivityTrackingMetrics.getInstance();

    /**
     * Both are shared singletons, not owned by this report. updatePulseSendSuccess notifies them
     * when a report has gone out.
     */
    private final ActivityTrackingSessionMetrics activityTrackingSessionMetrics =
            ActivityTrackingSessionMetrics.getInstance();

    // for Pulse Report JSON string: WorkerStatus
    private List<WorkerStatus> WorkerStatusList;

    // for Pulse Report JSON string: FragmentUsageMetrics
    private Collection<FragmentUsageMetrics> fragmentUsageMetrics;

    // for Pulse Report JSON string: ServiceEndpointMetrics
    private List<ServiceEndpointMetrics> serviceEndpointMetrics;

    /**
     * Build PulseReport for send
     */
    public void finalizeReportForSend() {
        pulse.setDevice_id(getDeviceId());

        // Fallback for when NetworkStatus has no current media.
        String currentMedia = "No network connection";
        String media = NetworkStatus.getCurrentMedia();
        if (media != null) {
            currentMedia = media;
        }
        pulse.setPulse_current_media(currentMedia);

        // Runtime figures are in bytes, unlike the kilobyte values from Debug.MemoryInfo below.
        Runtime runtime = Runtime.getRuntime();
        runtimeStats.setAvailableProcessors(runtime.availableProcessors());
        runtimeStats.setMaxMemory(runtime.maxMemory());
        runtimeStats.setTotalMemory(runtime.totalMemory());
        runtimeStats.setFreeMemory(runtime.freeMemory());

        // getMemoryInfo fills the object passed in, so the object must exist before the call and
        // is read only after it.
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);

        memoryInfoState.setDalvikPss(memoryInfo.dalvikPss);
        memoryInfoState.setDalvikPrivateDirty(memoryInfo.dalvikPrivateDirty);
        memoryInfoState.setDalvikSharedDirty(memoryInfo.dalvikSharedDirty);
        memoryInfoState.setNativePss(memoryInfo.nativePss);
        memoryInfoState.setNativePrivateDirty(memoryInfo.nativePrivateDirty);
        memoryInfoState.setNativeSharedDirty(memoryInfo.nativeSharedDirty);
        memoryInfoState.setOtherPss(memoryInfo.otherPss);
        memoryInfoState.setOtherPrivateDirty(memoryInfo.otherPrivateDirty);
        memoryInfoState.setOtherSharedDirty(memoryInfo.otherSharedDirty);

        // getMemoryStats was added in API 23. On older devices memoryInfoSummaryStats keeps its
        // previous value, which is null if it was never set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            memoryInfoSummaryStats = new MemoryInfoSummaryStats(memoryInfo.getMemoryStats());
        }

        //odm sampling metrics
        MeteringSampleData.setHandlerStatus(ODMSamplingHandler.runnableState.name());
        MeteringSampleData.setPendingSamples(PulseMetrics.getInstance().getOdmPendingSamplesCount());

        // A value of 0 means PulseMetrics has no timestamp, so the sample time is set to null
        // instead of formatting epoch zero.
        long lastMeteringSampleTimestamp = PulseMetrics.getInstance().getOdmLastSampleTimestamp();
        if (lastMeteringSampleTimestamp != 0) {
            MeteringSampleData.setLastSampleTime(TimestampFormatter.format(lastMeteringSampleTimestamp));
        }
        else {
            MeteringSampleData.setLastSampleTime(null); // nothing sampled so far
        }

        long nextMeteringSampleTimestamp = PulseMetrics.getInstance().getOdmNextSampleTimestamp();
        if (nextMeteringSampleTimestamp != 0) {
            MeteringSampleData.setNextSampleTime(TimestampFormatter.format(nextMeteringSampleTimestamp));
        }
        else {
            MeteringSampleData.setNextSampleTime(null); // no sample scheduled
        }

        // This local variable shadows the ProcessImportance field of the same name, so the this.
        // prefix below is needed to write into the field.
        ActivityManager.RunningAppProcessInfo runningAppProcessInfo =
                new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(runningAppProcessInfo);
        this.runningAppProcessInfo.setReason(runningAppProcessInfo.importanceReasonCode);
        this.runningAppProcessInfo.setImportance(runningAppProcessInfo.importance);
        this.runningAppProcessInfo.setImportanceName(runningAppProcessInfo.importance);

        // Build SettingData
        Settings = new SettingsData().getSettingsData();

        // Build VPNMetrics
        VPNMetrics = new VPNMetrics().getVPNMetrics();

        // Build ServiceEndpointMetrics
        serviceEndpointMetrics = ServiceMetricsManager.getInstance().getAllEndpointMetrics();

        // Build FragmentUsageMetrics
        fragmentUsageMetrics = SavvyConnectApplication.getFragmentUsageTracker().getFragmentUsageMetrics();

        // Build WorkerStatusList
        WorkerStatusList = SavvyConnectApplication.getWorkStatusManager().getWorkerStatuses();
    }

    /**
     * Load Pulse Report from shared preferences
     */
    public void loadFromSharedPreferences() {
        // Restores the counters persisted by PulseMetrics. Each value here overwrites whatever the
        // update methods have accumulated in memory.
        pulse.setPulse_failed_media(PulseMetrics.getInstance().getPulseFailedMedia());
        pulse.setPulse_failed_count(PulseMetrics.getInstance().getPulseFailedCount());
        metering.setReports_rejected_at_gen_time(
                PulseMetrics.getInstance().getOdmReportsRejectedAtGenTime());
        metering.setOdm_last_report_add_error_json_string_length(
                PulseMetrics.getInstance().getOdmLastReportAddErrorJsonStringLength());
        metering.setOdm_last_report_add_error_sample_count(
                PulseMetrics.getInstance().getOdmLastReportAddErrorSampleCount());

        // failed in shared preference
        metering.setOdm_failed_size(PulseMetrics.getInstance().getOdmFailedSize());
        metering.setOdm_failed_count(PulseMetrics.getInstance().getOdmFailedCount());
        // These timestamps are formatted without the zero check used for sample times, so a stored
        // 0 is sent as the formatter's rendering of 0.
        metering.setOdm_failed_timestamp(
                TimestampFormatter.format(PulseMetrics.getInstance().getOdmFailedTimestamp()));

        // success and queue in shared preference
        metering.setOdm_success_count(PulseMetrics.getInstance().getOdmSuccessCount());
        metering.setOdm_success_size(PulseMetrics.getInstance().getOdmSuccessSize());
        metering.setOdm_last_report_extract_attempt_timestamp(
                PulseMetrics.getInstance().getOdmLastReportExtractAttemptTime());
        metering.setOdm_last_report_extract_count(
                PulseMetrics.getInstance().getOdmReportExtractCount());
        metering.setOdm_queue_count(PulseMetrics.getInstance().getOdmQueueCount());
        metering.setOdm_queue_end_timestamp(PulseMetrics.getInstance().getOdmQueueEndTimestamp());
        metering.setOdm_queue_first_timestamp(
                PulseMetrics.getInstance().getOdmQueueFirstTimestamp());
        metering.setReports_rejected_at_fetch_time(
                PulseMetrics.getInstance().getOdmReportsRejectedAtFetchTime());
        metering.setOdm_success_start_timestamp(
                TimestampFormatter.format(PulseMetrics.getInstance().getOdmSuccessStartTimestamp()));
        metering.setOdm_success_end_timestamp(
                TimestampFormatter.format(PulseMetrics.getInstance().getOdmSuccessEndTimestamp()));

        // The current crash list is kept when the stored string is null or not valid JSON. A
        // successful parse replaces it, which drops crashes that were recorded only in memory.
        CrashReportData crashReportData = CrashReportData.fromJsonString(
                PulseMetrics.getInstance().getPulseCrashReports());
        if (crashReportData != null) {
            this.crashReportData = crashReportData;
        }
    }

    /**
     * Record a crash into Pulse report
     *
     * @param timestamp crash timestamp
     * @param stacktrace crash stack trace
     * @param thread thread where crash occurred
     * @return CrashReport object that was recorded
     */
    public CrashReport recordCrash(long timestamp, String stacktrace, String thread) {
        // Appends to the in-memory list only; nothing here persists it. Duplicate reports are
        // kept.
        CrashReport report = new CrashReport(timestamp, stacktrace, thread);
        crashReportData.recordCrash(report);
        return report;
    }

    /**
     * Obtain the Pulse report JSON string representation which is ready
     * for sending to the Pulse server
     *
     * @return the Pulse report JSON string representation
     */
    public String toJson() {
        // Serializes this object with the configured Gson, so the JSON shape follows these fields
        // and their names.
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }

    /**
     * Update PulseReport metrics in case of ODM send failure
     *
     * @param size ODM message size
     */
    public void updateODMFailure(int size) {
        metering.setOdm_failed_count(metering.getOdm_failed_count() + 1);
        // The failure time is taken here, when the failure is recorded, rather than passed in by
        // the caller.
        metering.setOdm_failed_timestamp(TimestampFormatter.format(System.currentTimeMillis()));
        metering.setOdm_failed_size(size);
    }

    /**
     * Update PulseReport metrics for ODM sampling
     *
     * @param queueCount queue count
     * @param firstTimestamp first queue timestamp
     * @param endTimestamp last queue timestamp
     */
    public void updateODMFirstLastTimestampMetrics(int queueCount, String firstTimestamp,
                                                   String endTimestamp) {
        metering.setOdm_queue_count(queueCount);
        metering.setOdm_queue_first_timestamp(firstTimestamp);
        metering.setOdm_queue_end_timestamp(endTimestamp);
    }

    /**
     * Update PulseReport metrics in case of ODM send success
     *
     * @param size ODM message size
     * @param start ODM start timestamp
     */
    public void updateODMSuccess(int size, long start) {
        // start must be in epoch milliseconds like System.currentTimeMillis, because the end time
        // comes from that clock.
        metering.setOdm_success_start_timestamp(TimestampFormatter.format(start));
        metering.setOdm_success_end_timestamp(TimestampFormatter.format(System.currentTimeMillis()));
        metering.setOdm_success_count(metering.getOdm_success_count() + 1);
        metering.setOdm_success_size(size);
    }

    /**
     * Update PulseReport metrics about report extract attempt
     *
     * @param extractCount the count of objects extracted
     * @param rejectCount the count of objects rejected at extract time
     */
    public void updatePulseReportExtractAttempt(int extractCount, int rejectCount) {
        // Both counts accumulate across attempts until updatePulseSendSuccess. The timestamp
        // always holds the latest attempt.
        metering.setOdm_last_report_extract_attempt_timestamp(
                TimestampFormatter.format(System.currentTimeMillis()));
        metering.setOdm_last_report_extract_count(
                metering.getOdm_last_report_extract_count() + extractCount);
        metering.setReports_rejected_at_fetch_time(
                metering.getReports_rejected_at_fetch_time() + rejectCount);
    }

    /**
     * Update PulseReport metrics about report not added at generate time
     *
     * @param sampleCount the count of samples rejected
     * @param stringLength the json string length of the report rejected
     */
    public void updatePulseReportNotAddedMetrics(int sampleCount, int stringLength) {
        // Each call counts as one rejected report, whatever sampleCount is. For example, calls
        // with 3 and 5 samples give a sample count of 8 and a rejected count of 2.
        metering.setOdm_last_report_add_error_sample_count(
                metering.getOdm_last_report_add_error_sample_count() + sampleCount);
        metering.setOdm_last_report_add_error_json_string_length(stringLength);
        metering.setReports_rejected_at_gen_time(
                metering.getReports_rejected_at_gen_time() + 1L);
    }


    /**
     * Update PulseReport metrics in case of Pulse report send failure
     *
     * @param media network media
     */
    public void updatePulseSendFailed(String media) {
        // The media is replaced by the latest failure's media. After three failures on different
        // media, only the last media remains, with a count of 3.
        pulse.setPulse_failed_media(media);
        pulse.setPulse_failed_count(pulse.getPulse_failed_count() + 1);
    }

    /**
     * Update PulseReport metrics in case of Pulse report send success
     */
    public void updatePulseSendSuccess() {
        // load/reset the Pulse report metrics
        metering.setOdm_success_size(PulseMetrics.getInstance().getOdmSuccessSize());
        // The two sizes are reloaded from PulseMetrics rather than zeroed, while the other metrics
        // are cleared.
        metering.setOdm_failed_size(PulseMetrics.getInstance().getOdmFailedSize());
        metering.setOdm_failed_timestamp(null);
        metering.setOdm_success_start_timestamp(null);
        metering.setOdm_success_end_timestamp(null);
        metering.setOdm_queue_first_timestamp(null);
        metering.setOdm_queue_end_timestamp(null);
        metering.setOdm_failed_count(0);
        metering.setOdm_queue_count(0);
        metering.setOdm_success_count(0);
        pulse.setPulse_failed_media(null);
        pulse.setPulse_failed_count(0);
        MeteringSampleData.setPendingSamples(0);
        metering.setOdm_last_report_add_error_sample_count(0);
        metering.setOdm_last_report_add_error_json_string_length(0);
        // Unlike the other timestamps, this is reset to the formatted value of 0 rather than to
        // null.
        metering.setOdm_last_report_extract_attempt_timestamp(TimestampFormatter.format(0));
        metering.setOdm_last_report_extract_count(0);
        metering.setReports_rejected_at_gen_time(0L);
        metering.setReports_rejected_at_fetch_time(0L);
        // Clearing here means each crash is sent in only one successfully delivered report.
        crashReportData.clearCrashReports();
        activityTrackingMetrics.onPulseReportSuccess();
        activityTrackingSessionMetrics.onPulseReportSuccess();
    }

    /**
     * Obtain the device ID which will be included in the Pulse report json string
     *
     * @return the device ID which will be included in the Pulse report json string
     */
    private String getDeviceId() {
        // Falls back to a fixed UUID-format string so device_id is never null in the report.
        String deviceId = DeviceActivationManager.getDeviceID();
        if (deviceId == null) {
            deviceId = "00000000-0000-0000-0000-000000000000";
        }
        return deviceId;
    }

    /**
     * Obtain the crash report data which will be included in PulseReport json string
     *
     * @return Crash report data object
     */
    public CrashReportData getCrashReportData() {
        // Returns the live object, not a copy, so changes made by the caller appear in the next
        // serialized report.
        return crashReportData;
    }
}
