/*
 * Power levels for location sampling, each carrying a lowercase string, with a lookup from a
 * string that defaults to NONE.
 */
package com.dalvador.core.service.meter.domain.meterconfigresponse;

import androidx.annotation.Keep;

@Keep public enum LocationSamplePowerRequirementEnum {

  LOW("low"), MEDIUM("medium"), HIGH("high"), NONE("none");

  private final String name;

  LocationSamplePowerRequirementEnum(String str) {
    this.name = str;
  }

  public String getName() {
    return this.name;
  }

  /**
   * Scans every constant and returns the first whose name equals the argument; a null or unmatched
   * string yields NONE.
   */
  public static LocationSamplePowerRequirementEnum getEnumCaseInsensitive(String name) {
    LocationSamplePowerRequirementEnum defaultType = NONE;
    for (LocationSamplePowerRequirementEnum addrType : values()) {
      if (addrType.toString().equals(name)) {
        defaultType = addrType;
        break;
      }
    }
    return defaultType;
  }
}
