/*
 * Mutable figures changed through package-private methods, which ReportProcessor calls under its
 * own lock; others see copies. Counts start at zero with each new instance, while ReportProcessor
 * sets the three last times and the pending report count from stored values.
 */
package app.reports;

import java.util.Locale;

/**
 * The ODM report figures the ODM screen shows: when a sample was last taken and a report last
 * made and sent, the counts since the app started, what waits to be reported or sent, and the
 * reports turned away. ReportProcessor keeps one and hands out copies.
 */
public class ODMReportMetrics {

    /**
     * ReportProcessor's updates set these times from System.currentTimeMillis.
     */
    private long lastSampleTime;
    private long lastReportGenTime;
    private long lastReportSendTime;
    private int samplesGenerated;
    private int reportsGenerated;
    private int reportsSent;
    /**
     * Not counted here: it is set from the report store's row count after each change, so it stays
     * right across restarts.
     */
    private int reportsPending;
    private int samplesPending;
    /**
     * Sizes of the pending samples' Gson JSON. Bytes and chars differ for non-ASCII text; for
     * example, "é" is 1 char but 2 UTF-8 bytes.
     */
    private long pendingSamplesBytes;
    private long pendingSamplesChars;
    private int reportsRejectedAtGenTime;
    private int reportsRejectedAtFetchTime;

    ODMReportMetrics() {
    }

    /**
     * A field-by-field copy. All fields are primitives, so the copy shares nothing and later
     * changes to this object never show in it. A new field must be added here, or it reads 0 in
     * every copy, and also in toString.
     */
    ODMReportMetrics copy() {
        ODMReportMetrics copy = new ODMReportMetrics();
        copy.lastSampleTime = lastSampleTime;
        copy.lastReportGenTime = lastReportGenTime;
        copy.lastReportSendTime = lastReportSendTime;
        copy.samplesGenerated = samplesGenerated;
        copy.reportsGenerated = reportsGenerated;
        copy.reportsSent = reportsSent;
        copy.reportsPending = reportsPending;
        copy.samplesPending = samplesPending;
        copy.pendingSamplesBytes = pendingSamplesBytes;
        copy.pendingSamplesChars = pendingSamplesChars;
        copy.reportsRejectedAtGenTime = reportsRejectedAtGenTime;
        copy.reportsRejectedAtFetchTime = reportsRejectedAtFetchTime;
        return copy;
    }

    /** A sample of the given JSON size joined the samples waiting for the next report. */
    void onSampleAdded(long time, long bytes, long chars) {
        lastSampleTime = time;
        samplesGenerated++;
        samplesPending++;
        pendingSamplesBytes += bytes;
        pendingSamplesChars += chars;
    }

    /** The waiting samples were made into a report (or turned away): none wait any more. */
    void onPendingSamplesCleared() {
        // Called before the report is stored, so the pending figures read zero whether storing
        // succeeds or fails.
        samplesPending = 0;
        pendingSamplesBytes = 0;
        pendingSamplesChars = 0;
    }

    void onReportGenerated(long time) {
        lastReportGenTime = time;
        reportsGenerated++;
    }

    void onReportRejectedAtGenTime() {
        reportsRejectedAtGenTime++;
    }

    /**
     * Adds the batch's bad-record count, which may be 0.
     */
    void onReportsRejectedAtFetchTime(int count) {
        reportsRejectedAtFetchTime += count;
    }

    /**
     * count is the number of reports in one successful request, not the number of requests.
     */
    void onReportsSent(long time, int count) {
        lastReportSendTime = time;
        reportsSent += count;
    }

    void setReportsPending(int reportsPending) {
        this.reportsPending = reportsPending;
    }

    /**
     * Restores the times from an earlier run, since a new instance starts at zero.
     */
    void setLastTimes(long lastSampleTime, long lastReportGenTime, long lastReportSendTime) {
        this.lastSampleTime = lastSampleTime;
        this.lastReportGenTime = lastReportGenTime;
        this.lastReportSendTime = lastReportSendTime;
    }

    public long getLastSampleTime() {
        return lastSampleTime;
    }

    public long getLastReportGenTime() {
        return lastReportGenTime;
    }

    public long getLastReportSendTime() {
        return lastReportSendTime;
    }

    public int getSamplesGenerated() {
        return samplesGenerated;
    }

    public int getReportsGenerated() {
        return reportsGenerated;
    }

    public int getReportsSent() {
        return reportsSent;
    }

    public int getReportsPending() {
        return reportsPending;
    }

    /**
     * The call log entries in the last sample: always 0, since samples hold no call log (the app
     * has no call log permission).
     */
    public int getCallLogSize() {
        return 0;
    }

    public int getSamplesPending() {
        return samplesPending;
    }

    public long getPendingSamplesBytes() {
        return pendingSamplesBytes;
    }

    public long getPendingSamplesChars() {
        return pendingSamplesChars;
    }

    public int getReportsRejectedAtGenTime() {
        return reportsRejectedAtGenTime;
    }

    public int getReportsRejectedAtFetchTime() {
        return reportsRejectedAtFetchTime;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "ODMReportMetrics{lastSampleTime=%d, lastReportGenTime=%d, lastReportSendTime=%d, "
                        + "samplesGenerated=%d, reportsGenerated=%d, reportsSent=%d, reportsPending=%d, "
                        + "samplesPending=%d, pendingSamplesBytes=%d, pendingSamplesChars=%d, reportsRejectedAtGenTime=%d, "
                        + "reportsRejectedAtFetchTime=%d}",
                lastSampleTime, lastReportGenTime, lastReportSendTime, samplesGenerated, reportsGenerated, reportsSent,
                reportsPending, samplesPending, pendingSamplesBytes, pendingSamplesChars,
                reportsRejectedAtGenTime, reportsRejectedAtFetchTime);
    }
}
