/*
 * Each call gets its own snapshot, which later changes do not alter.
 */
package app.reports;

/**
 * Told of the ODM report figures each time they change.
 */
public interface ODMReportMetricsListener {
    void onODMReportMetricsChange(ODMReportMetrics odmReportMetrics);
}
