/*
 * Holds the tuning values for reporting and sampling, each starting at a field default and
 * optionally replaced either from a JSON string or from a meter configuration response. The JSON
 * path lets Gson write straight into the instance being constructed, while the response path
 * copies eleven getters across one by one. equals and hashCode both cover the same eleven fields,
 * so instances built by either path compare by value. toString writes JSON with the same keys the
 * JSON constructor reads.
 */
package com.dalvador.client.odm.config;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.dalvador.core.service.meter.domain.meterconfigresponse.MeterConfigResponse;

import config.BaseConfig;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

@Keep
public class ODMConfigProperties extends BaseConfig {

    /**
     * Each SerializedName key matches its field name, so the JSON read by the string constructor
     * and written by toString uses exactly these names.
     */
    @SerializedName("minReportsPerRequest")
    private int minReportsPerRequest = 1;
    @SerializedName("maxReportsPerRequest")
    private int maxReportsPerRequest = 5;
    @SerializedName("timeoutThrottle")
    private int timeoutThrottle = 300;
    @SerializedName("maxReportsToStore")
    private int maxReportsToStore = 1000;
    @SerializedName("maxRequestsPerBatch")
    private int maxRequestsPerBatch = 1;
    @SerializedName("enableAccelerometer")
    private boolean enableAccelerometer = false;
    @SerializedName("enableEmptyDeltas")
    private boolean enableEmptyDeltas = false;

    @SerializedName("sampleInterval")
    private int sampleInterval = 30;
    @SerializedName("configUpdateInterval")
    private int configUpdateInterval = 7200;

    /**
     * These defaults are written as products: 15 * 60 gives 900 here, and 5 * 60 gives 300 for
     * transmitInterval.
     */
    @SerializedName("reportGenerationInterval")
    private int reportGenerationInterval = 15 * 60;
    @SerializedName("transmitInterval")
    private int transmitInterval = 5 * 60;

    /**
     * Leaves every field at its declared default.
     */
    public ODMConfigProperties() {

    }

    public ODMConfigProperties(String json) {
        // Gson fills this instance, so fields missing from the JSON keep their defaults
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(ODMConfigProperties.class, (InstanceCreator<ODMConfigProperties>) type -> this).create();
        // The registered InstanceCreator hands Gson this object instead of a new one, so the
        // parsed values land on the instance under construction and the returned reference can be
        // ignored. Malformed JSON makes Gson throw out of the constructor.
        gson.fromJson(json, ODMConfigProperties.class);
    }

    public ODMConfigProperties(MeterConfigResponse meterConfigResponse) {

        // A null response leaves all defaults in place; otherwise all eleven fields are
        // overwritten with whatever the response returns, so nothing from the defaults survives.
        if (meterConfigResponse != null) {
            // Several names differ between the two types: sample rate feeds sampleInterval, report
            // rate feeds reportGenerationInterval, and the cellular and on-device getters feed the
            // plain request and store limits.
            this.sampleInterval = meterConfigResponse.getSampleRate();
            this.reportGenerationInterval = meterConfigResponse.getReportRate();
            this.transmitInterval = meterConfigResponse.getTransmitInterval();
            this.configUpdateInterval = meterConfigResponse.getConfigUpdateInterval();
            this.maxReportsPerRequest = meterConfigResponse.getMaxReportsPerRequest();
            this.maxRequestsPerBatch = meterConfigResponse.getMaxCellularRequestsPerBatch();
            this.timeoutThrottle = meterConfigResponse.getTimeoutThrottle();
            this.minReportsPerRequest = meterConfigResponse.getMinReportsPerCellularRequest();
            this.maxReportsToStore = meterConfigResponse.getMaxReportsToStoreOnDevice();
            this.enableAccelerometer = meterConfigResponse.isEnableAccelerometer();
            this.enableEmptyDeltas = meterConfigResponse.isSendEmptyDeltas();
        }
    }

    public int getTimeoutThrottle() {
        return timeoutThrottle;
    }

    public int getMinReportsPerRequest() {
        return minReportsPerRequest;
    }

    /**
     * Reads the same field as getConfigUpdateInterval.
     */
    public int getRefreshInterval() {
        return configUpdateInterval;
    }

    public int getConfigUpdateInterval() {
        return configUpdateInterval;
    }

    public int getMaxReportsPerRequest() {
        return maxReportsPerRequest;
    }

    public int getMaxRequestsPerBatch() {
        return maxRequestsPerBatch;
    }


    public int getMaxReportsToStore() {
        return maxReportsToStore;
    }

    public int getSampleInterval() {
        return sampleInterval;
    }


    public boolean isEnableAccelerometer() {
        return enableAccelerometer;
    }

    public int getReportGenerationInterval() {
        return reportGenerationInterval;
    }

    public boolean isEnableEmptyDeltas() {
        return enableEmptyDeltas;
    }

    public int getTransmitInterval() {
        return transmitInterval;
    }


    @Override
    public boolean equals(final Object that) {
        boolean isEqual = false;
        // The exact-class check means a subclass instance never equals an ODMConfigProperties, and
        // fields inherited from BaseConfig take no part in the comparison.
        if (that != null && this.getClass() == that.getClass()) {
            final ODMConfigProperties castedThat = (ODMConfigProperties) that;

            isEqual = this.minReportsPerRequest == castedThat.minReportsPerRequest && this.maxReportsPerRequest == castedThat.maxReportsPerRequest && this.timeoutThrottle == castedThat.timeoutThrottle && this.maxReportsToStore == castedThat.maxReportsToStore && this.maxRequestsPerBatch == castedThat.maxRequestsPerBatch && this.enableAccelerometer == castedThat.enableAccelerometer && this.enableEmptyDeltas == castedThat.enableEmptyDeltas && this.sampleInterval == castedThat.sampleInterval && this.configUpdateInterval == castedThat.configUpdateInterval && this.reportGenerationInterval == castedThat.reportGenerationInterval && this.transmitInterval == castedThat.transmitInterval;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects always have equal hashes.
        return Objects.hash(minReportsPerRequest, maxReportsPerRequest, timeoutThrottle, maxReportsToStore, maxRequestsPerBatch, enableAccelerometer, enableEmptyDeltas, sampleInterval, configUpdateInterval, reportGenerationInterval, transmitInterval);
    }

    @Override
    public String toString() {
        // A fresh default Gson is used, so any non-transient fields inherited from BaseConfig are
        // written as well.
        return new Gson().toJson(this);
    }

}
