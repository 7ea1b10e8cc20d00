package com.dalvador.client.pulse;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines the crash report data.
 * <p>
 */
@Keep
public class CrashReportData {
    /**
     * Initialized here so that a new instance, or one parsed by Gson from JSON that omits the
     * list, still has an empty list.
     */
    private final List<CrashReport> crashReportList = new ArrayList<>();

    /**
     * Get Pulse crash report from Json String
     *
     * @param jsonString Pulse crash report in Json String
     * @return Pulse crash data object if jsonString is valid, null otherwise
     */
    public static CrashReportData fromJsonString(String jsonString) {
        // Null input yields null, the same as unparseable JSON. Only JsonSyntaxException is
        // caught, so other Gson failures propagate to the caller.
        if (jsonString == null) {
            return null;
        }

        try {
            return new Gson().fromJson(jsonString, CrashReportData.class);
        }
        catch (JsonSyntaxException e) {
            // the jsonString could not be parsed
            return null;
        }
    }

    /**
     * Clear crash report list
     */
    public void clearCrashReports() {
        crashReportList.clear();
    }

    /**
     * Record a crash report
     *
     * @param report Crash report
     */
    public void recordCrash(CrashReport report) {
        crashReportList.add(report);
    }

    /**
     * Convert Pulse crash report to Json String
     *
     * @return Pulse Crash report in Json String
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
