/*
 * Location providers for sampling, each carrying a string equal to its constant name, with a
 * lookup that defaults to passive.
 */
package com.dalvador.core.service.meter.domain.meterconfigresponse;

import androidx.annotation.Keep;

@Keep public enum LocationSampleProviderEnum {

  off("off"), best("best"), gps("gps"), network("network"), passive("passive");

  private final String name;

  LocationSampleProviderEnum(String str) {
    this.name = str;
  }

  public String getName() {
    return this.name;
  }

  /**
   * Returns the constant whose name equals the argument, so "network" gives network, while "wifi"
   * or null gives passive.
   */
  public static LocationSampleProviderEnum getEnumCaseInsensitive(String name) {
    LocationSampleProviderEnum defaultType = passive;
    for (LocationSampleProviderEnum addrType : values()) {
      if (addrType.toString().equals(name)) {
        defaultType = addrType;
        break;
      }
    }
    return defaultType;
  }
}
