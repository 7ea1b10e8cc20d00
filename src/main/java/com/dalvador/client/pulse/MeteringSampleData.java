package com.dalvador.client.pulse;

import androidx.annotation.Keep;

/**
 * This class contains the state of the ODM metering sampling.
 * It is part of PulseReport.
 * <p>
 */
@Keep
public class MeteringSampleData {
    /**
     * There are no getters; these values reach the server only through serialization of
     * PulseReport. pending_samples is reset to 0 after a successful Pulse send.
     */
    private int pending_samples;
    private String handler_status;
    /**
     * Both times are null when PulseMetrics reports 0, meaning nothing has been sampled or no
     * sample is scheduled.
     */
    private String last_sample_time;
    private String next_sample_time;

    /**
     * Set the state of the sampling handler
     *
     * @param status sampling handler state name
     */
    public void setHandlerStatus(String status) {
        handler_status = status;
    }

    /**
     * Set the last metering sample timestamp
     *
     * @param timestamp last metering sample timestamp
     */
    public void setLastSampleTime(String timestamp) {
        last_sample_time = timestamp;
    }

    /**
     * Set the next metering sample timestamp
     *
     * @param timestamp next metering sample timestamp
     */
    public void setNextSampleTime(String timestamp) {
        next_sample_time = timestamp;
    }

    /**
     * Set the number of metering sample payloads pending delivery to ODM
     *
     * @param count pending metering sample payload count
     */
    public void setPendingSamples(int count) {
        pending_samples = count;
    }
}
