package com.dalvador.client.pulse;

import androidx.annotation.Keep;

/**
 * This class contains the ODM metering metrics of the application.
 * It is part of PulseReport.
 * <p>
 */
@Keep
public class MeteringData {
    // Failed metric attributes
    private int odm_failed_count;
    /**
     * odm_failed_count is incremented once per failure. This field holds only the size of the
     * latest failed message, because updateODMFailure overwrites it instead of adding to it.
     */
    private int odm_failed_size;
    /**
     * Timestamps in this class are strings already run through TimestampFormatter, so they are
     * stored and sent as formatted text, never as epoch numbers.
     */
    private String odm_failed_timestamp;
    /**
     * Each updatePulseReportNotAddedMetrics call overwrites this, so it describes only the latest
     * rejected report. The sample count below is summed instead.
     */
    private int odm_last_report_add_error_json_string_length;
    /**
     * Summed across calls until PulseReport.updatePulseSendSuccess resets it to 0.
     */
    private int odm_last_report_add_error_sample_count;

    // Report extract and queue metric attributes
    private String odm_last_report_extract_attempt_timestamp;
    /**
     * Despite "last" in the name, updatePulseReportExtractAttempt adds each extractCount to this
     * value. It therefore totals all attempts since the last successful Pulse send.
     */
    private int odm_last_report_extract_count;
    /**
     * updateODMFirstLastTimestampMetrics sets this together with the first and end timestamps. The
     * three values describe one snapshot of the queue and are replaced together.
     */
    private int odm_queue_count;
    private String odm_queue_end_timestamp;
    private String odm_queue_first_timestamp;

    // Success metric attributes
    private int odm_success_count;
    /**
     * Written together with the start timestamp in updateODMSuccess. The end is the moment the
     * success was recorded.
     */
    private String odm_success_end_timestamp;
    /**
     * As with the failed size, only the latest successful message size is kept.
     */
    private int odm_success_size;
    private String odm_success_start_timestamp;
    /**
     * These two counters are long, unlike the int counters above. Both are summed across calls
     * until a successful Pulse send resets them.
     */
    private long reports_rejected_at_fetch_time = 0L;
    private long reports_rejected_at_gen_time = 0L;

    /**
     * Obtain failed ODM message count
     *
     * @return failed ODM message count
     */
    public int getOdm_failed_count() {
        // Getters and setters are plain field access. Every increment in PulseReport reads through
        // the getter and then sets the sum.
        return odm_failed_count;
    }

    /**
     * Obtain most recent failed ODM message size
     *
     * @return most recent failed ODM message size
     */
    public int getOdm_failed_size() {
        return odm_failed_size;
    }

    /**
     * Obtain most recent failed ODM message timestamp
     *
     * @return most recent failed ODM message timestamp
     */
    public String getOdm_failed_timestamp() {
        return odm_failed_timestamp;
    }

    /**
     * Obtain the length of the most recent Pulse report JSON string that was not
     * added into sample database
     *
     * @return the length of the most recent Pulse report JSON string not added into database
     */
    public int getOdm_last_report_add_error_json_string_length() {
        return odm_last_report_add_error_json_string_length;
    }

    /**
     * Obtain the number of the most recent Pulse report samples that were not
     * added into sample database
     *
     * @return the number of the most recent Pulse report samples not added into database
     */
    public int getOdm_last_report_add_error_sample_count() {
        return odm_last_report_add_error_sample_count;
    }

    /**
     * Obtain the timestamp of the most recent Pulse report extract attempt time
     *
     * @return the most recent Pulse report extract attempt time
     */
    public String getOdm_last_report_extract_attempt_timestamp() {
        return odm_last_report_extract_attempt_timestamp;
    }

    /**
     * Obtain the count of the objects from the most recent successful
     * Pulse report extract
     *
     * @return count of the objects from the most recent successful Pulse report extract
     */
    public int getOdm_last_report_extract_count() {
        return odm_last_report_extract_count;
    }

    /**
     * Obtain the most recent ODM queue object count (unsuccessfully transmitted to ODM)
     *
     * @return most recent ODM queue object count
     */
    public int getOdm_queue_count() {
        return odm_queue_count;
    }

    /**
     * Obtain the most recent ODM queue end object timestamp
     *
     * @return most recent ODM queue end object timestamp
     */
    public String getOdm_queue_end_timestamp() {
        return odm_queue_end_timestamp;
    }

    /**
     * Obtain the most recent ODM queue first object timestamp
     *
     * @return most recent ODM queue first object timestamp
     */
    public String getOdm_queue_first_timestamp() {
        return odm_queue_first_timestamp;
    }

    /**
     * Obtain the success ODM message count
     *
     * @return success ODM message count
     */
    public int getOdm_success_count() {
        return odm_success_count;
    }

    /**
     * Obtain the most recent successful ODM message end timestamp
     *
     * @return most recent successful ODM message end timestamp
     */
    public String getOdm_success_end_timestamp() {
        return odm_success_end_timestamp;
    }

    /**
     * Obtain the most recent successful ODM message size
     *
     * @return most recent successful ODM message size
     */
    public int getOdm_success_size() {
        return odm_success_size;
    }

    /**
     * Obtain the most recent successful ODM message start timestamp
     *
     * @return most recent successful ODM message start timestamp
     */
    public String getOdm_success_start_timestamp() {
        return odm_success_start_timestamp;
    }

    /**
     * Obtain the number of Pulse report samples rejected at fetch time
     *
     * @return number of Pulse report samples rejected at fetch time
     */
    public long getReports_rejected_at_fetch_time() {
        return reports_rejected_at_fetch_time;
    }

    /**
     * Obtain the number of Pulse report samples rejected at the generation time
     *
     * @return number of Pulse report samples rejected at generation time
     */
    public long getReports_rejected_at_gen_time() {
        return reports_rejected_at_gen_time;
    }

    /**
     * Set the failed ODM message count
     *
     * @param count failed ODM message count
     */
    public void setOdm_failed_count(int count) {
        // Setters overwrite without checks, so negative counts or null timestamps are stored as
        // given.
        odm_failed_count = count;
    }

    /**
     * Set the failed ODM message size
     *
     * @param size failed ODM message size
     */
    public void setOdm_failed_size(int size) {
        odm_failed_size = size;
    }

    /**
     * Set the failed ODM message timestamp
     *
     * @param timestamp failed ODM message timestamp
     */
    public void setOdm_failed_timestamp(String timestamp) {
        odm_failed_timestamp = timestamp;
    }

    /**
     * Set the length of the JSON string that could not be added to DB in the
     * most recent report extract attempt
     *
     * @param size length of the JSON string that could not be added to DB
     */
    public void setOdm_last_report_add_error_json_string_length(int size) {
        odm_last_report_add_error_json_string_length = size;
    }

    /**
     * Set the number of samples that could not be added to DB in the
     * most recent report extract attempt
     *
     * @param count number of samples that could not be added to DB
     */
    public void setOdm_last_report_add_error_sample_count(int count) {
        odm_last_report_add_error_sample_count = count;
    }

    /**
     * Set most recent Pulse report extract attempt timestamp
     *
     * @param timestamp most recent Pulse report extract attempt timestamp
     */
    public void setOdm_last_report_extract_attempt_timestamp(String timestamp) {
        // On a successful Pulse send this is reset to the formatted value of 0, not to null.
        odm_last_report_extract_attempt_timestamp = timestamp;
    }

    /**
     * Set the count of the most recent Pulse report
     *
     * @param count most recent Pulse report count
     */
    public void setOdm_last_report_extract_count(int count) {
        odm_last_report_extract_count = count;
    }

    /**
     * Set the most recent ODM queue count
     *
     * @param count most recent ODM queue count
     */
    public void setOdm_queue_count(int count) {
        odm_queue_count = count;
    }

    /**
     * Set the most recent ODM last queue object timestamp
     *
     * @param timestamp most recent ODM last object queue timestamp
     */
    public void setOdm_queue_end_timestamp(String timestamp) {
        odm_queue_end_timestamp = timestamp;
    }

    /**
     * Set the most recent ODM first queue object timestamp
     *
     * @param timestamp most recent ODM first queue object timestamp
     */
    public void setOdm_queue_first_timestamp(String timestamp) {
        odm_queue_first_timestamp = timestamp;
    }

    /**
     * Set the success ODM message count
     *
     * @param count messages successfully transmitted to ODM
     */
    public void setOdm_success_count(int count) {
        odm_success_count = count;
    }

    /**
     * Set the most recent ODM message end timestamp
     *
     * @param timestamp most recent ODM message end timestamp
     */
    public void setOdm_success_end_timestamp(String timestamp) {
        odm_success_end_timestamp = timestamp;
    }

    /**
     * Set the most recent successful ODM message size
     *
     * @param size most recent successful ODM message size
     */
    public void setOdm_success_size(int size) {
        odm_success_size = size;
    }

    /**
     * Set the most recent ODM message start timestamp
     *
     * @param timestamp most recent ODM message start timestamp
     */
    public void setOdm_success_start_timestamp(String timestamp) {
        odm_success_start_timestamp = timestamp;
    }

    /**
     * Set the number of Pulse report samples rejected at fetch time
     *
     * @param reportsRejectedAtFetchTime the number of Pulse report samples rejected at fetch time
     */
    public void setReports_rejected_at_fetch_time(long reportsRejectedAtFetchTime) {
        reports_rejected_at_fetch_time = reportsRejectedAtFetchTime;
    }

    /**
     * Set the number of Pulse report samples rejected at generate time
     *
     * @param reportsRejectedAtGenTime the number of Pulse report samples rejected at generate time
     */
    public void setReports_rejected_at_gen_time(long reportsRejectedAtGenTime) {
        reports_rejected_at_gen_time = reportsRejectedAtGenTime;
    }
}
