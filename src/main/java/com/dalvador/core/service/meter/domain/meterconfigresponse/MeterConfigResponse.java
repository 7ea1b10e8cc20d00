/*
 * Metering configuration parsed from the endpoint's response JSON. load turns the JSONObject into
 * text, lets Gson build a fresh instance from it, then copies each field into this object, because
 * load returns nothing and must fill the instance the endpoint created. Keys absent from the JSON
 * leave Java defaults: 0 for the ints and false for the booleans. The getters only read; state
 * changes only through load and the private copy constructor.
 */
package com.dalvador.core.service.meter.domain.meterconfigresponse;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;

import org.json.JSONObject;

@Keep
public class MeterConfigResponse extends ServiceEndpointData {

  /**
   * Field names must match the response JSON keys, since a default Gson maps keys to fields by
   * name.
   */
  private int configUpdateInterval;
  private int sampleRate;
  private int reportRate;
  private int maxReportsPerRequest;
  private int minReportsPerCellularRequest;
  private int maxCellularRequestsPerBatch;
  private int timeoutThrottle;
  private int minTimeBetweenCellularBatches;
  private int maxReportsToStoreOnDevice;
  private boolean sendEmptyDeltas;
  private boolean enableAccelerometer;
  private int transmitInterval;
  private int minTimeBetweenWifiBatches;

  public MeterConfigResponse() {
  }

  /**
   * Copies only the thirteen fields declared here, so the inherited status and bytes sent, set
   * before load runs, stay as they were.
   */
  private void copy(MeterConfigResponse response) {
    this.configUpdateInterval = response.configUpdateInterval;
    this.sampleRate = response.sampleRate;
    this.reportRate = response.reportRate;
    this.maxReportsPerRequest = response.maxReportsPerRequest;
    this.minReportsPerCellularRequest = response.minReportsPerCellularRequest;
    this.maxCellularRequestsPerBatch = response.maxCellularRequestsPerBatch;
    this.timeoutThrottle = response.timeoutThrottle;
    this.minTimeBetweenCellularBatches = response.minTimeBetweenCellularBatches;
    this.maxReportsToStoreOnDevice = response.maxReportsToStoreOnDevice;
    this.sendEmptyDeltas = response.sendEmptyDeltas;
    this.enableAccelerometer = response.enableAccelerometer;
    this.transmitInterval = response.transmitInterval;
    this.minTimeBetweenWifiBatches = response.minTimeBetweenWifiBatches;
  }

  /**
   * Goes through a string because Gson parses JSON text, not org.json objects; a value of the
   * wrong type, such as text for an int field, makes fromJson throw.
   */
  private static MeterConfigResponse create(JSONObject response) {
    String responseString = response.toString();
    return new Gson().fromJson(responseString, MeterConfigResponse.class);
  }

  @Override
  public void load(LuthServiceEndpoint endpoint, String requestJsonString, JSONObject response) {
    MeterConfigResponse source = MeterConfigResponse.create(response);
    this.copy(source);
  }

  private MeterConfigResponse(MeterConfigResponse response) {
    this.copy(response);
  }

  public int getConfigUpdateInterval() { return configUpdateInterval; }

  public int getMaxCellularRequestsPerBatch() {
    return maxCellularRequestsPerBatch;
  }

  public int getMaxReportsPerRequest() {
    return maxReportsPerRequest;
  }

  public int getMaxReportsToStoreOnDevice() {
    return maxReportsToStoreOnDevice;
  }

  public int getMinReportsPerCellularRequest() {
      return minReportsPerCellularRequest;
    }

  public int getMinTimeBetweenCellularBatches() {
    return minTimeBetweenCellularBatches;
  }

  public int getMinTimeBetweenWifiBatches() {
    return minTimeBetweenWifiBatches;
  }

  public int getReportRate() {
    return reportRate;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public int getTimeoutThrottle() {
    return timeoutThrottle;
  }

  public int getTransmitInterval() {
    return transmitInterval;
  }

  public boolean isEnableAccelerometer() {
    return enableAccelerometer;
  }

  public boolean isSendEmptyDeltas() {
    return sendEmptyDeltas;
  }
}
