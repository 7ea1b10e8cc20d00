/*
 * Accuracy levels for location sampling, each carrying a lowercase string, with a lookup from a
 * string that defaults to LOW.
 */
package com.dalvador.core.service.meter.domain.meterconfigresponse;

import androidx.annotation.Keep;

@Keep public enum LocationSampleAccuracyEnum {

  LOW("low"), MEDIUM("medium"), HIGH("high");

  private final String name;

  LocationSampleAccuracyEnum(String str) {
    this.name = str;
  }

  public String getName() {
    return this.name;
  }

  /**
   * Scans every constant and returns the first whose name equals the argument; a null or unmatched
   * string yields LOW.
   */
  public static LocationSampleAccuracyEnum getEnumCaseInsensitive(String name) {
    LocationSampleAccuracyEnum defaultType = LOW;
    for (LocationSampleAccuracyEnum policyType : values()) {
      if (policyType.toString().equals(name)) {
        defaultType = policyType;
        break;
      }
    }
    return defaultType;
  }
}
