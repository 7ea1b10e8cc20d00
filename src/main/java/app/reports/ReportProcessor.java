/*
 * Callers run two steps. generateReports moves all queued samples into one stored report, and
 * sendReports uploads a batch of stored reports and deletes them once the call returns without
 * throwing. Both refresh the pending report count and the pulse counters from the store, then hand
 * listeners a copy of the metrics. This object's monitor guards pendingSamples, metrics and
 * samplingModeEndTime. sendLock only serializes sends, so a report can be generated while a send
 * runs.
 */
package app.reports;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.odm.ODMSampleTiming;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import activation.DeviceActivationManager;
import app.metering.MeterConfigClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ODM report path: samples wait here (in memory) until a report is generated from them into
 * the report store (reports.db); stored reports are sent, oldest first, to the meter report
 * endpoint and removed once the server took them. Keeps the ODMReportMetrics, tells its
 * listeners when reports are generated or sent, and feeds the pulse report's ODM counters.
 */
public class ReportProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(ReportProcessor.class);

    private static ReportProcessor instance;

    private final ReportStore reportStore;
    /**
     * One client serves all sends; its base URL follows the active environment on each call.
     */
    private final MeterConfigClient meterClient = new MeterConfigClient();
    /**
     * serializeNulls makes null sample values count toward the measured JSON size.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    /**
     * Guarded by this object's monitor and emptied by each generateReports.
     */
    private final List<LinkedHashMap<String, Object>> pendingSamples = new ArrayList<>();
    private final ODMReportMetrics metrics = new ODMReportMetrics();
    private final List<ODMReportMetricsListener> listeners = new CopyOnWriteArrayList<>();
    /** Held while reports are sent, so two senders never send the same reports. */
    private final Object sendLock = new Object();
    /**
     * Milliseconds since the epoch; 0 until collectSamples is first called.
     */
    private long samplingModeEndTime;

    /**
     * Lazy and synchronized, so the database is opened once per process.
     */
    public static synchronized ReportProcessor getInstance() {
        if (instance == null) {
            instance = new ReportProcessor();
        }
        return instance;
    }

    private ReportProcessor() {
        reportStore = new ReportStore();
        reportStore.openDatabase();
        metrics.setLastTimes(ODMSampleTiming.getLastSampleTime(), ODMSampleTiming.getLastReportGenTime(),
                ODMSampleTiming.getLastReportTransTime());
        // The stored count seeds reportsPending, so reports left from an earlier run show at once.
        metrics.setReportsPending((int) reportStore.getReportCount());
    }

    /**
     * The listener is told the current figures at once, then of each change.
     */
    public void addListener(ODMReportMetricsListener listener) {
        listeners.add(listener);
        // Called on the adding thread, outside any lock.
        listener.onODMReportMetricsChange(getMetrics());
    }

    public void removeListener(ODMReportMetricsListener listener) {
        listeners.remove(listener);
    }

    public synchronized ODMReportMetrics getMetrics() {
        // Copied under the lock, so a reader never sees a half-applied update.
        return metrics.copy();
    }

    /**
     * Queues a sample for the next report.
     */
    public void addSample(LinkedHashMap<String, Object> sample) {
        // The sample is serialized outside the lock only to measure its size. The map itself, not
        // the JSON, is queued, so the caller must not change it afterwards.
        String json = gson.toJson(sample);
        synchronized (this) {
            pendingSamples.add(sample);
            metrics.onSampleAdded(System.currentTimeMillis(), json.getBytes(StandardCharsets.UTF_8).length, json.length());
        }
    }

    /**
     * Sampling mode (asked for on the ODM screen): for the next samplingModeMinutes minutes each
     * sampling cycle also generates and sends its report at once.
     */
    public synchronized void collectSamples(int samplingModeMinutes) {
        LOG.info(String.format("collectSamples sampling mode on for %s minutes", samplingModeMinutes));
        // 60_000L makes the product a long, so large minute counts don't overflow int; for
        // example, 5 minutes ends 300000 ms from now. Zero or a negative count leaves sampling
        // mode off at once.
        samplingModeEndTime = System.currentTimeMillis() + samplingModeMinutes * 60_000L;
    }

    public synchronized boolean isInSamplingMode() {
        // The test is strictly less, so at exactly the end time sampling mode is already off.
        return System.currentTimeMillis() < samplingModeEndTime;
    }

    /**
     * Makes one report of all waiting samples and stores it. Samples that can't be stored are
     * dropped and counted as a report rejected at generation time. The request bounds and
     * intervals are the config values the callers run at; generation needs none of them.
     */
    public void generateReports(int maxReportsPerRequest, int minReportsPerRequest, int reportGenerationIntervalSecs,
                                int transmitIntervalSecs) {
        LOG.info(String.format("generateReports START (generation interval %s s)", reportGenerationIntervalSecs));
        List<LinkedHashMap<String, Object>> samples;
        synchronized (this) {
            // Copying and clearing under one lock lets addSample keep queuing while the store
            // write runs; samples queued then go into the next report.
            samples = new ArrayList<>(pendingSamples);
            pendingSamples.clear();
            metrics.onPendingSamplesCleared();
        }
        // Returns before updateQueueMetrics and notifyListeners, so listeners are not told of an
        // empty run.
        if (samples.isEmpty()) {
            LOG.info("generateReports DONE, no samples waiting");
            return;
        }
        try {
            ReportRecord record = reportStore.addReportForSamples(samples);
            long now = System.currentTimeMillis();
            // Set only on success; a rejected report leaves the last generation time unchanged.
            ODMSampleTiming.setLastReportGenTime(now);
            synchronized (this) {
                metrics.onReportGenerated(now);
            }
            LOG.info(String.format("generateReports stored report %s of %s samples", record.getRowId(), samples.size()));
        } catch (ReportStore.SampleSerializationException e) {
            LOG.error(String.format("generateReports dropped %s samples: '%s'", e.getSampleCount(), e.getMessage()));
            synchronized (this) {
                metrics.onReportRejectedAtGenTime();
            }
            // The dropped samples are gone: they were already cleared from the queue and are not
            // queued again.
            SavvyConnectApplication.getPulseReportHandler().updatePulseReportNotAddedMetrics(e.getSampleCount(), e.getJsonLength());
        }
        updateQueueMetrics();
        notifyListeners();
        LOG.info("generateReports DONE");
    }

    /**
     * Sends the oldest stored reports, at most maxReportsPerRequest of them as one JSON array, when
     * at least minReportsPerRequest are stored. They are removed once the server answered 200;
     * otherwise they stay for the next send.
     */
    public void sendReports(int maxReportsPerRequest, int minReportsPerRequest, int reportGenerationIntervalSecs,
                            int transmitIntervalSecs) {
        LOG.info(String.format("sendReports START for up to %s reports (at least %s)", maxReportsPerRequest, minReportsPerRequest));
        synchronized (sendLock) {
            // Counted inside sendLock, so no other sender can change the store between this count
            // and the batch read below.
            long stored = reportStore.getReportCount();
            // Example: with 3 stored and a minimum of 5, nothing is sent. The zero test matters
            // when the minimum is 0 or less.
            if (stored == 0 || stored < minReportsPerRequest) {
                LOG.info(String.format("sendReports DONE, %s reports stored, not sending", stored));
                return;
            }
            // The store deletes bad records here, and they are counted as rejected at fetch time
            // even when no good report is left to send.
            ReportStore.ReportBatch batch = reportStore.getReportRecordsAndRemoveBadRecords(maxReportsPerRequest);
            List<ReportRecord> reports = batch.getReports();
            synchronized (this) {
                metrics.onReportsRejectedAtFetchTime(batch.getBadRecordCount());
            }
            SavvyConnectApplication.getPulseReportHandler().updatePulseReportExtractAttempt(reports.size(), batch.getBadRecordCount());
            if (!reports.isEmpty()) {
                long start = System.currentTimeMillis();
                try {
                    meterClient.sendMeterReport(DeviceActivationManager.getDeviceID(), toRequestJson(reports));
                    // Deleted only after sendMeterReport returned; if it throws, the catch below
                    // leaves them for the next send.
                    reportStore.deleteReports(reports);
                    long now = System.currentTimeMillis();
                    ODMSampleTiming.setLastReportTransTime(now);
                    synchronized (this) {
                        metrics.onReportsSent(now, reports.size());
                    }
                    SavvyConnectApplication.getPulseReportHandler().updateODMSuccess(reports.size(), start);
                    LOG.info(String.format("sendReports sent %s reports", reports.size()));
                } catch (Exception e) {
                    LOG.error(String.format("sendReports could not send %s reports: '%s'", reports.size(), e.getMessage()));
                    SavvyConnectApplication.getPulseReportHandler().updateODMFailure(reports.size());
                }
            }
            // Runs after success or failure, but not after the early return above.
            updateQueueMetrics();
        }
        // Outside sendLock, so slow listeners don't block the next send.
        notifyListeners();
        LOG.info("sendReports DONE");
    }

    /** The stored reports (each a JSON array of samples) as one JSON array. */
    private static String toRequestJson(List<ReportRecord> reports) {
        // Example: reports "[s1,s2]" and "[s3]" give "[[s1,s2],[s3]]"; a comma goes before every
        // report but the first.
        StringBuilder json = new StringBuilder("[");
        for (ReportRecord report : reports) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(report.getReport());
        }
        return json.append(']').toString();
    }

    /** The stored report count and its oldest and newest insert dates, for the screen and the pulse report. */
    private void updateQueueMetrics() {
        // Cast to int for the metrics field; the pulse report gets the same count.
        int count = (int) reportStore.getReportCount();
        synchronized (this) {
            metrics.setReportsPending(count);
        }
        try {
            ReportRecord first = reportStore.getFirstReport();
            ReportRecord last = reportStore.getLastReportRecord();
            // An empty store gives null first and last records, which are passed on as null dates.
            SavvyConnectApplication.getPulseReportHandler().updateODMFirstLastTimestampMetrics(count,
                    first == null ? null : first.getInsertDate(), last == null ? null : last.getInsertDate());
        } catch (ReportStore.ReportQueryException e) {
            // A failed read is only logged; the count above has already been updated.
            LOG.error(String.format("updateQueueMetrics could not read the report queue: '%s'", e.getMessage()));
        }
    }

    private void notifyListeners() {
        // One snapshot is shared by all listeners in this round.
        ODMReportMetrics current = getMetrics();
        for (ODMReportMetricsListener listener : listeners) {
            listener.onODMReportMetricsChange(current);
        }
    }
}
