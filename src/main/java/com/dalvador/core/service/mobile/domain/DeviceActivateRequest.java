/*
 * Builds the JSON body for activating a device. The constructor takes the credentials and fills
 * the remaining fields from the running device, and toString serialises them. The device fields
 * are read once and are final, while username and password can be replaced through setters before
 * serialising.
 */
package com.dalvador.core.service.mobile.domain;

import android.provider.Settings;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.dalvador.client.SavvyConnectApplication;

import app.device.AppVersion;
import app.device.DeviceInfo;
import app.device.SimStateReader;

import com.google.gson.annotations.SerializedName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Keep
public class DeviceActivateRequest {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceActivateRequest.class);

    @SerializedName("os")
    private final String osType;
    @SerializedName("osVersion")
    private final String osVersion;
    @SerializedName("deviceId")
    private final String androidDeviceId;
    @SerializedName("appVersion")
    private final String appVersion;
    @SerializedName("deviceType")
    private final String deviceType;
    @SerializedName("mobileCarrier")
    private final String mobileCarrier;

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    /**
     * The application context must be reachable here, because both the Android ID lookup and the
     * SIM operator read go through it.
     */
    public DeviceActivateRequest(String username, String password) {
        // Fixed value, sent under the key os whatever the device reports.
        this.osType = "Android";

        this.osVersion = DeviceInfo.getOsVersion();
        // The ID is read through the content resolver of the application context at construction,
        // so later changes on the device are not reflected in this object.
        this.androidDeviceId = Settings.Secure.getString(SavvyConnectApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        this.appVersion = AppVersion.getVersionName();
        this.deviceType = DeviceInfo.getManufacturerAndModel();
        this.mobileCarrier = SimStateReader.getSimOperator(SavvyConnectApplication.getAppContext());
        this.username = username;
        this.password = password;
    }

    @Override
    public String toString() {
        // Gson names the keys by @SerializedName, for example os and deviceId. The JSON
        // includes the password; the static logger is left out.
        return new Gson().toJson(this);
    }

    public String getAndroidDeviceId() {
        return this.androidDeviceId;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public String getMobileCarrier() {
        return this.mobileCarrier;
    }

    public String getOsType() {
        return this.osType;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public String getPassword() {
        return this.password;
    }

    public String getUsername() {
        return this.username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
