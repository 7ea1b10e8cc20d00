/*
 * Persists pulse and ODM metrics in shared preferences through PreferenceUtil, behind a lazily
 * created process-wide instance that holds no fields of its own. Accumulating save methods read
 * the stored value, add to it, and write several keys in one setValues call. Getters return 0, 0L
 * or null for keys never written. clearMetrics resets almost every key and stamps
 * PULSE_LAST_SAMPLE_TIMESTAMP with the current time, the value PulseManager compares against its
 * interval before sending. Because all state lives in preferences, counts survive process restarts
 * until cleared.
 */
package pulse;

import android.util.Pair;

import com.dalvador.client.SavvyConnectApplication;

import app.device.PreferenceKey;
import app.time.PreferenceUtil;
import app.time.TimestampFormatter;

public class PulseMetrics {
    /**
     * Created on the first getInstance call. The object has no fields, so any instance reads and
     * writes the same preference keys.
     */
    private static PulseMetrics instance;

    public static PulseMetrics getInstance() {
        if (instance == null) {
            instance = new PulseMetrics();
        }
        return instance;
    }

    /**
     * Save upload failure metrics.
     *
     * @param size The number of failed samples.
     */
    public void saveOdmFailed(int size) {
        // The count rises by one per call, while size is overwritten. Example: stored count 2,
        // called with size 40, gives count 3, size 40 and timestamp now, and the earlier size is
        // lost.
        int curValue = getOdmFailedCount() + 1;
        long failedTimestamp = System.currentTimeMillis();

        PreferenceUtil.setValues(
                SavvyConnectApplication.getAppContext(),
                new Pair<>(PreferenceKey.ODM_FAILED_COUNT, curValue),
                new Pair<>(PreferenceKey.ODM_FAILED_TIMESTAMP, failedTimestamp),
                new Pair<>(PreferenceKey.ODM_FAILED_SIZE, size)
        );
    }

    /**
     * Save queue metrics.
     *
     * @param queueCount The number of data samples in the queue.
     * @param queueFirstTimestamp The timestamp of the first sample.
     * @param queueEndTimestamp The timestamp of the last sample.
     */
    public void saveOdmQueue(int queueCount, String queueFirstTimestamp, String queueEndTimestamp) {
        // All three values replace earlier ones; nothing accumulates across calls.
        PreferenceUtil.setValues(
                SavvyConnectApplication.getAppContext(),
                new Pair<>(PreferenceKey.ODM_QUEUE_COUNT, queueCount),
                new Pair<>(PreferenceKey.ODM_QUEUE_FIRST_TIMESTAMP, queueFirstTimestamp),
                new Pair<>(PreferenceKey.ODM_QUEUE_END_TIMESTAMP, queueEndTimestamp)
        );
    }

    /**
     * Save metrics from a successful report generation and upload.
     *
     * @param reportQSize The number of successfully sent reports.
     * @param lastTimestamp The timestamp stored as the start of the successful upload.
     */
    public void saveOdmSuccess(int reportQSize, long lastTimestamp) {
        // The start time comes from the caller and the end time is now. Example: stored count 4,
        // called with reportQSize 7, gives count 5 and size 7.
        int curValue = getOdmSuccessCount() + 1;
        long successEndTimestamp = System.currentTimeMillis();

        PreferenceUtil.setValues(
                SavvyConnectApplication.getAppContext(),
                new Pair<>(PreferenceKey.ODM_SUCCESS_START_TIMESTAMP, lastTimestamp),
                new Pair<>(PreferenceKey.ODM_SUCCESS_END_TIMESTAMP, successEndTimestamp),
                new Pair<>(PreferenceKey.ODM_SUCCESS_COUNT, curValue),
                new Pair<>(PreferenceKey.ODM_SUCCESS_SIZE, reportQSize)
        );
    }

    /**
     * Saves metrics about reports read during the collection interval.
     *
     * @param reportQSize The number of reports read.
     * @param reportsRejectedAtExtractTime The number of reports rejected at extraction time.
     */
    public void saveReportExtractAttempt(int reportQSize, int reportsRejectedAtExtractTime) {
        // Example: stored extract count 10 and rejected count 2, called with 5 and 1, gives 15 and
        // 3. The attempt time is set to now, formatted by TimestampFormatter.
        String extractAttemptTime = TimestampFormatter.format(System.currentTimeMillis());
        int curReportExtractCount = getOdmReportExtractCount() + reportQSize;
        int curReportsRejectedAtExtractTime = getOdmReportsRejectedAtFetchTime() + reportsRejectedAtExtractTime;

        PreferenceUtil.setValues(
                SavvyConnectApplication.getAppContext(),
                new Pair<>(PreferenceKey.ODM_LAST_REPORT_EXTRACT_ATTEMPT_TIME, extractAttemptTime),
                new Pair<>(PreferenceKey.ODM_REPORT_EXTRACT_COUNT, curReportExtractCount),
                new Pair<>(PreferenceKey.ODM_REPORTS_REJECTED_AT_FETCH_TIME, curReportsRejectedAtExtractTime)
        );
    }

    /**
     * Saves metrics about reports that could not be added during the collection interval.
     *
     * @param sampleReportsCount The number of samples that were not added.
     * @param sampleReportsJsonLength The JSON string length of the reports.
     */
    public void saveReportNotAdded(int sampleReportsCount, int sampleReportsJsonLength) {
        // The sample count is summed, the JSON length keeps only this call's value, and the
        // rejection counter rises by one per call. Example: stored 8 samples and 3 rejections,
        // called with 4 and 900, gives 12 samples, length 900 and 4 rejections.
        int curOdmLastReportAddErrorSampleCount = getOdmLastReportAddErrorSampleCount() + sampleReportsCount;
        int curOdmLastReportAddErrorJsonStringLength = sampleReportsJsonLength;
        int curReportsRejectedAtGenTime = getOdmReportsRejectedAtGenTime() + 1;

        PreferenceUtil.setValues(
                SavvyConnectApplication.getAppContext(),
                new Pair<>(PreferenceKey.ODM_LAST_REPORT_ADD_ERROR_SAMPLE_COUNT, curOdmLastReportAddErrorSampleCount),
                new Pair<>(PreferenceKey.ODM_LAST_REPORT_ADD_ERROR_JSON_STRING_LENGTH, curOdmLastReportAddErrorJsonStringLength),
                new Pair<>(PreferenceKey.ODM_REPORTS_REJECTED_AT_GEN_TIME, curReportsRejectedAtGenTime)
        );
    }

    /**
     * Saves metrics about a failed Pulse report transmission.
     *
     * @param failedMedia The type of network responsible for the transmission failure (if any).
     */
    public void savePulseFailure(String failedMedia) {
        // Example: stored count 1 becomes 2, and the media is replaced by this call's value.
        // PulseManager passes a fixed label when no network media is known.
        int curValue = getPulseFailedCount() + 1;

        PreferenceUtil.setValues(
                SavvyConnectApplication.getAppContext(),
                new Pair<>(PreferenceKey.PULSE_FAILED_MEDIA, failedMedia),
                new Pair<>(PreferenceKey.PULSE_FAILED_COUNT, curValue)
        );
    }

    /**
     * Clear all recorded metrics and mark the current time as the last pulse sample timestamp.
     */
    public void clearMetrics() {
        // Keys set to null are reset. The extract attempt time gets the formatted epoch 0 instead,
        // and the last-sample timestamp gets now. The activity tracking keys and the ODM last
        // report gen/trans and last/next sample timestamps are not listed, so they survive the
        // reset.
        PreferenceUtil.setValues(
                SavvyConnectApplication.getAppContext(),
                new Pair<>(PreferenceKey.ODM_SUCCESS_SIZE, null),
                new Pair<>(PreferenceKey.ODM_FAILED_SIZE, null),
                new Pair<>(PreferenceKey.ODM_FAILED_TIMESTAMP, null),
                new Pair<>(PreferenceKey.ODM_SUCCESS_START_TIMESTAMP, null),
                new Pair<>(PreferenceKey.ODM_SUCCESS_END_TIMESTAMP, null),
                new Pair<>(PreferenceKey.ODM_FAILED_COUNT, null),
                new Pair<>(PreferenceKey.ODM_QUEUE_COUNT, null),
                new Pair<>(PreferenceKey.ODM_QUEUE_FIRST_TIMESTAMP, null),
                new Pair<>(PreferenceKey.ODM_QUEUE_END_TIMESTAMP, null),
                new Pair<>(PreferenceKey.ODM_SUCCESS_COUNT, null),
                new Pair<>(PreferenceKey.PULSE_FAILED_MEDIA, null),
                new Pair<>(PreferenceKey.PULSE_FAILED_COUNT, null),
                new Pair<>(PreferenceKey.ODM_PENDING_SAMPLES_COUNT, null),
                new Pair<>(PreferenceKey.ODM_LAST_REPORT_ADD_ERROR_SAMPLE_COUNT, null),
                new Pair<>(PreferenceKey.ODM_LAST_REPORT_ADD_ERROR_JSON_STRING_LENGTH, null),
                new Pair<>(PreferenceKey.ODM_LAST_REPORT_EXTRACT_ATTEMPT_TIME, TimestampFormatter.format(0L)),
                new Pair<>(PreferenceKey.ODM_REPORT_EXTRACT_COUNT, null),
                new Pair<>(PreferenceKey.ODM_REPORTS_REJECTED_AT_GEN_TIME, null),
                new Pair<>(PreferenceKey.ODM_REPORTS_REJECTED_AT_FETCH_TIME, null),
                new Pair<>(PreferenceKey.PULSE_LAST_SAMPLE_TIMESTAMP, System.currentTimeMillis()),
                new Pair<>(PreferenceKey.PULSE_CRASH_REPORTS, null)
        );
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private PulseMetrics() {}

    /**
     * Counts default to 0 when the key is absent, so the first increment stores 1.
     */
    public int getPulseFailedCount() {
        return PreferenceUtil.getInt(SavvyConnectApplication.getAppContext(), PreferenceKey.PULSE_FAILED_COUNT, 0);
    }

    public String getPulseFailedMedia() {
        return PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.PULSE_FAILED_MEDIA, null);
    }

    /**
     * These single-key setters replace the stored value, and clearMetrics leaves the activity
     * tracking keys untouched.
     */
    public void setActivityTrackingMetrics(String activityTrackingMetricsValue) {
        PreferenceUtil.setString(SavvyConnectApplication.getAppContext(), PreferenceKey.PULSE_ACTIVITY_TRACKING_METRICS, activityTrackingMetricsValue);
    }

    public void setActivityTrackingSessionMetrics(String activityTrackingSessionMetricsValue) {
        PreferenceUtil.setString(SavvyConnectApplication.getAppContext(), PreferenceKey.PULSE_ACTIVITY_TRACKING_SESSION_METRICS, activityTrackingSessionMetricsValue);
    }

    /**
     * The report generation and transmission timestamps are not reset by clearMetrics.
     */
    public void setOdmLastReportGenTimestamp(long timestamp) {
        PreferenceUtil.setLong(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_LAST_REPORT_GEN_TIMESTAMP, timestamp);
    }

    public void setOdmLastReportTransTimestamp(long timestamp) {
        PreferenceUtil.setLong(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_LAST_REPORT_TRANS_TIMESTAMP, timestamp);
    }

    public void setOdmLastSampleTimestamp(long timestamp) {
        PreferenceUtil.setLong(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_LAST_SAMPLE_TIMESTAMP, timestamp);
    }

    public void setOdmNextSampleTimestamp(long timestamp) {
        PreferenceUtil.setLong(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_NEXT_SAMPLE_TIMESTAMP, timestamp);
    }

    public void setOdmPendingSamplesCount(int odmPendingSamplesCount) {
        PreferenceUtil.setInt(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_PENDING_SAMPLES_COUNT, odmPendingSamplesCount);
    }

    /**
     * Holds the JSON copy written by PulseManager.recordCrash; clearMetrics resets it.
     */
    public void setPulseCrashReports(String crashReports) {
        PreferenceUtil.setString(SavvyConnectApplication.getAppContext(), PreferenceKey.PULSE_CRASH_REPORTS, crashReports);
    }

    public String getActivityTrackingMetrics() {
        return PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.PULSE_ACTIVITY_TRACKING_METRICS, null);
    }

    public String getActivityTrackingSessionMetrics() {
        return PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.PULSE_ACTIVITY_TRACKING_SESSION_METRICS, null);
    }

    public String getPulseCrashReports() {
        return PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.PULSE_CRASH_REPORTS, null);
    }

    public long getOdmLastReportGenTimestamp() {
        return PreferenceUtil.getLong(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_LAST_REPORT_GEN_TIMESTAMP, 0L);
    }

    public long getOdmLastReportTransTimestamp() {
        return PreferenceUtil.getLong(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_LAST_REPORT_TRANS_TIMESTAMP, 0L);
    }

    public long getOdmLastSampleTimestamp() {
        return PreferenceUtil.getLong(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_LAST_SAMPLE_TIMESTAMP, 0L);
    }

    /**
     * Reads 0 until clearMetrics first runs. PulseManager subtracts this value from the current
     * time, so a 0 forces a send on the first run.
     */
    public long getPulseLastSampleTimestamp() {
        return PreferenceUtil.getLong(SavvyConnectApplication.getAppContext(), PreferenceKey.PULSE_LAST_SAMPLE_TIMESTAMP, 0L);
    }

    public int getOdmLastReportAddErrorSampleCount() {
        return PreferenceUtil.getInt(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_LAST_REPORT_ADD_ERROR_SAMPLE_COUNT, 0);
    }

    public long getOdmNextSampleTimestamp() {
        return PreferenceUtil.getLong(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_NEXT_SAMPLE_TIMESTAMP, 0L);
    }

    public int getOdmLastReportAddErrorJsonStringLength() {
        return PreferenceUtil.getInt(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_LAST_REPORT_ADD_ERROR_JSON_STRING_LENGTH, 0);
    }

    /**
     * Null if never written. After clearMetrics it holds TimestampFormatter's text for time 0.
     */
    public String getOdmLastReportExtractAttemptTime() {
        return PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_LAST_REPORT_EXTRACT_ATTEMPT_TIME, null);
    }

    /**
     * Running total fed by saveReportExtractAttempt and reset by clearMetrics.
     */
    public int getOdmReportExtractCount() {
        return PreferenceUtil.getInt(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_REPORT_EXTRACT_COUNT, 0);
    }

    public int getOdmReportsRejectedAtFetchTime() {
        return PreferenceUtil.getInt(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_REPORTS_REJECTED_AT_FETCH_TIME, 0);
    }

    /**
     * Rises by one per saveReportNotAdded call, regardless of how many samples that call carried.
     */
    public int getOdmReportsRejectedAtGenTime() {
        return PreferenceUtil.getInt(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_REPORTS_REJECTED_AT_GEN_TIME, 0);
    }

    public int getOdmFailedCount() {
        return PreferenceUtil.getInt(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_FAILED_COUNT, 0);
    }

    public int getOdmFailedSize() {
        return PreferenceUtil.getInt(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_FAILED_SIZE, 0);
    }

    public long getOdmFailedTimestamp() {
        return PreferenceUtil.getLong(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_FAILED_TIMESTAMP, 0L);
    }

    public int getOdmQueueCount() {
        return PreferenceUtil.getInt(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_QUEUE_COUNT, 0);
    }

    public String getOdmQueueEndTimestamp() {
        return PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_QUEUE_END_TIMESTAMP, null);
    }

    public String getOdmQueueFirstTimestamp() {
        return PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_QUEUE_FIRST_TIMESTAMP, null);
    }

    public int getOdmSuccessCount() {
        return PreferenceUtil.getInt(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_SUCCESS_COUNT, 0);
    }

    public long getOdmSuccessEndTimestamp() {
        return PreferenceUtil.getLong(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_SUCCESS_END_TIMESTAMP, 0L);
    }

    public int getOdmSuccessSize() {
        return PreferenceUtil.getInt(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_SUCCESS_SIZE, 0);
    }

    public long getOdmSuccessStartTimestamp() {
        return PreferenceUtil.getLong(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_SUCCESS_START_TIMESTAMP, 0L);
    }

    /**
     * Written by setOdmPendingSamplesCount and reset by clearMetrics.
     */
    public int getOdmPendingSamplesCount() {
        return PreferenceUtil.getInt(SavvyConnectApplication.getAppContext(), PreferenceKey.ODM_PENDING_SAMPLES_COUNT, 0);
    }
}
