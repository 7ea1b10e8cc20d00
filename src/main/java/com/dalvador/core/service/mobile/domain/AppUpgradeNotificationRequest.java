/*
 * Immutable request body that describes a member's device and app version for an upgrade
 * notification. Its only behaviour is toString, which renders the six fields as JSON through Gson.
 */
package com.dalvador.core.service.mobile.domain;

import androidx.annotation.Keep;

import com.google.gson.Gson;

@Keep
public class AppUpgradeNotificationRequest {

    private final int memberId;
    private final String deviceId;
    private final String appVersion;
    private final String os;
    private final String deviceType;
    private final String mobileCarrier;

    public AppUpgradeNotificationRequest(final int memberId, final String deviceId, final String appVersion, final String os, final String deviceType, final String mobileCarrier) {
        this.memberId = memberId;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.os = os;
        this.deviceType = deviceType;
        this.mobileCarrier = mobileCarrier;
    }

    /**
     * Gson uses the field names as keys, for example memberId and mobileCarrier, and by default
     * leaves out any field that is null.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
