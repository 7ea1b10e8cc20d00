/*
 * Copies a map of memory statistics into nine string fields, one per recognised "summary." key,
 * and exposes each through a getter. The constructor walks every map entry and hands it to
 * setProperty, which picks the field by key. A field whose key is absent from the map stays null.
 */
package com.dalvador.client.pulse;

import androidx.annotation.Keep;

import java.util.Map;

/**
 * This class contains runtime memory info summary stats
 * <p>
 */
@Keep
public class MemoryInfoSummaryStats {
    private String java_heap;
    private String native_heap;
    private String code;
    private String stack;
    private String graphics;
    private String private_other;
    private String system;
    private String total_pss;
    private String total_swap;

    /**
     * The map must not be null. Entry order does not matter, since each recognised key sets its
     * own field.
     */
    public MemoryInfoSummaryStats(Map<String, String> memoryStats) {
        for (Map.Entry<String, String> entry : memoryStats.entrySet() ) {
            setProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Values are stored as the given strings, not parsed, so "summary.code" sets code to that
     * string unchanged. A key with no matching case is ignored, as there is no default. A null key
     * throws NullPointerException, because switching on a null String does.
     */
    private void setProperty(String key, String value) {
        switch (key) {
            case "summary.java-heap":
                java_heap = value;
                break;
            case "summary.native-heap":
                native_heap = value;
                break;
            case "summary.code":
                code = value;
                break;
            case "summary.stack":
                stack = value;
                break;
            case "summary.graphics":
                graphics = value;
                break;
            case "summary.private-other":
                private_other = value;
                break;
            case "summary.system":
                system = value;
                break;
            case "summary.total-pss":
                total_pss = value;
                break;
            case "summary.total-swap":
                total_swap = value;
                break;
        }
    }

    public String getCode() {
        return code;
    }

    public String getGraphics() {
        return graphics;
    }

    public String getJava_heap() {
        return java_heap;
    }

    public String getNative_heap() {
        return native_heap;
    }

    public String getPrivate_other() {
        return private_other;
    }

    public String getStack() {
        return stack;
    }

    public String getSystem() {
        return system;
    }

    public String getTotal_pss() {
        return total_pss;
    }

    public String getTotal_swap() {
        return total_swap;
    }
}
