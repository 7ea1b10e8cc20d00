/*
 * Static accessors that keep ODM sample and report timestamps and the pending sample count in the
 * PulseMetrics singleton, so every caller reads and writes the same shared values.
 * ODMSamplingHandler reads the next sample time from here to time its next run.
 */
package com.dalvador.client.odm;

import pulse.PulseMetrics;

public class ODMSampleTiming {

    /**
     * Reads the current count and writes it back plus one, so a stored 4 becomes 5; the read and
     * the write are two separate calls.
     */
    public static void incrementSampleCount() {
        int count = PulseMetrics.getInstance().getOdmPendingSamplesCount() + 1;
        PulseMetrics.getInstance().setOdmPendingSamplesCount(count);
    }

    public static long getLastReportGenTime() {
        return PulseMetrics.getInstance().getOdmLastReportGenTimestamp();
    }

    public static long getLastReportTransTime() {
        return PulseMetrics.getInstance().getOdmLastReportTransTimestamp();
    }

    public static long getLastSampleTime() {
        return PulseMetrics.getInstance().getOdmLastSampleTimestamp();
    }

    public static long getNextSampleTime() {
        return PulseMetrics.getInstance().getOdmNextSampleTimestamp();
    }

    public static void setLastReportGenTime(long lastReportGenTime) {
        PulseMetrics.getInstance().setOdmLastReportGenTimestamp(lastReportGenTime);
    }

    public static void setLastReportTransTime(long lastReportTransTime) {
        PulseMetrics.getInstance().setOdmLastReportTransTimestamp(
                lastReportTransTime);
    }

    public static void setLastSampleTime(long lastSampleTime) {
        PulseMetrics.getInstance().setOdmLastSampleTimestamp(lastSampleTime);
    }

    public static void setNextSampleTime(long nextSampleTime) {
        PulseMetrics.getInstance().setOdmNextSampleTimestamp(nextSampleTime);
    }


}
