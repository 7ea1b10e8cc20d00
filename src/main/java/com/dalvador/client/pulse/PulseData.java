package com.dalvador.client.pulse;

import androidx.annotation.Keep;

/**
 * This class defines the metrics of the application usage.
 * <p>
 */
@Keep
public class PulseData {
    /**
     * Set at construction and refreshed on every finalizeReportForSend, so it follows the current
     * activation ID.
     */
    private String device_id;
    /**
     * Holds "No network connection" when NetworkStatus reports no media, so it is never null once
     * the report is finalized.
     */
    private String pulse_current_media;
    /**
     * Incremented once per failed Pulse send. On success it is reset to 0 and pulse_failed_media
     * is set to null, so it counts consecutive failures only.
     */
    private int pulse_failed_count;
    private String pulse_failed_media;

    /**
     * Constructor for PulseData
     *
     * @param deviceId the device ID to use when generating PulseData
     */
    public PulseData(String deviceId) {
        device_id = deviceId;
    }

    /**
     * Obtain the Pulse report device ID
     *
     * @return Pulse report device ID
     */
    public String getDevice_id() {
        return device_id;
    }

    /**
     * Obtain the network media current when the Pulse report was built
     *
     * @return the network media current when the Pulse report was built
     */
    public String getPulse_current_media() {
        return pulse_current_media;
    }

    /**
     * Obtain consecutive failed Pulse report sends count
     *
     * @return consecutive failed Pulse report sends count
     */
    public int getPulse_failed_count() {
        return pulse_failed_count;
    }

    /**
     * Obtain most recent consecutive failed Pulse report media type
     *
     * @return most recent consecutive failed Pulse report media type
     */
    public String getPulse_failed_media() {
        return pulse_failed_media;
    }

    /**
     * Set the Pulse report device ID
     *
     * @param device_id Pulse report device ID
     */
    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    /**
     * Set the current Pulse report media type
     *
     * @param pulse_current_media current Pulse report media type
     */
    public void setPulse_current_media(String pulse_current_media) {
        this.pulse_current_media = pulse_current_media;
    }

    /**
     * Set the consecutive Pulse report failed count
     *
     * @param count consecutive Pulse report failed count
     */
    public void setPulse_failed_count(int count) {
        this.pulse_failed_count = count;
    }

    /**
     * Set the most recent consecutive Pulse report failed media type
     *
     * @param pulse_failed_media most recent consecutive Pulse report failed media type
     */
    public void setPulse_failed_media(String pulse_failed_media) {
        this.pulse_failed_media = pulse_failed_media;
    }
}
