package com.dalvador.client.pulse;

import androidx.annotation.Keep;

/**
 * This class holds a single crash record: when it happened, the stack trace
 * and the thread it happened on.
 * <p>
 */
@Keep
public class CrashReport {
    /**
     * The fields have no getters. They are read only through Gson serialization of
     * CrashReportData, so renaming them can change the JSON keys.
     */
    private final long timestamp;
    private final String stacktrace;
    private final String thread;

    /**
     * Constructor for crash report
     *
     * @param timestamp the timestamp of the crash
     * @param stacktrace the exception stack trace captured at the time of crash
     * @param thread the thread where the crash occurred
     */
    public CrashReport(long timestamp, String stacktrace, String thread) {
        this.timestamp = timestamp;
        this.stacktrace = stacktrace;
        this.thread = thread;
    }
}
