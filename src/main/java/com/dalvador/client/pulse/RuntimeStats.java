package com.dalvador.client.pulse;

import androidx.annotation.Keep;

/**
 * The Java runtime's processors and memory (bytes) at the time a pulse report is sent.
 */
@Keep
public class RuntimeStats {
    private int availableProcessors;
    private long maxMemory;
    private long totalMemory;
    private long freeMemory;

    public void setAvailableProcessors(int availableProcessors) {
        this.availableProcessors = availableProcessors;
    }

    public void setMaxMemory(long maxMemory) {
        this.maxMemory = maxMemory;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }
}
