/*
 * Request body for the metering config call: a fixed "android" os value plus the caller's app
 * version, rendered as JSON by toString.
 */
package com.dalvador.core.service.meter.domain;

import androidx.annotation.Keep;

import com.google.gson.Gson;

@Keep
public class DeviceMeteringConfigRequestData {

  private String os;
  private String appVersion;

  public DeviceMeteringConfigRequestData(String appVersion) {
    this.os = "android";
    this.appVersion = appVersion;
  }

  @Override
  public String toString() {
    return new Gson().toJson(this);
  }
}
