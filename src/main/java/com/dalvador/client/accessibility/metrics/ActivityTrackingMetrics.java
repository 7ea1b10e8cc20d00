/*
 * Holds one timestamp, the start of the reporting period, in a singleton; that start is the
 * class-load time until the first successful report.
 */
package com.dalvador.client.accessibility.metrics;

import androidx.annotation.Keep;

/**
 * The pulse report's figures for activity tracking, for the period since the last report was sent. The
 * accessibility service's own event handling is not part of the app, so the period is all it
 * holds.
 */
@Keep
public class ActivityTrackingMetrics {
    private static final ActivityTrackingMetrics instance = new ActivityTrackingMetrics();

    private long periodStartMs = System.currentTimeMillis();

    public static ActivityTrackingMetrics getInstance() {
        return instance;
    }

    /** A report has gone out: a new period starts. */
    public synchronized void onPulseReportSuccess() {
        // Overwrites the start with the current wall-clock time, so a change to the device clock
        // shifts the period.
        periodStartMs = System.currentTimeMillis();
    }
}
