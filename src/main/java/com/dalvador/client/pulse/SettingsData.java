/*
 * Fills a snapshot of the account identity, the app version and build, and the current execution
 * environment's name and service hosts. It returns itself, so a caller can create and populate it
 * in one expression.
 */
package com.dalvador.client.pulse;

import androidx.annotation.Keep;

import com.dalvador.client.SavvyConnectApplication;

import activation.DeviceActivationManager;

import app.device.AppVersion;
import app.device.BuildConfigHelper;

import app.environment.ExecutionEnvironment;

/**
 * This class defines the profile of the application device executing the app.
 * <p>
 */
@Keep
public class SettingsData {
    private String userName;
    private String deviceId;
    private String memberId;

    private String version;
    private String build;

    private String executionEnvironment;
    private String mobileServiceHost;
    private String vpnServerHost;
    private String odmServerHost;
    private String pulseServerHost;

    /**
     * Each call overwrites all ten fields with current values. The member ID is stored in its
     * string form.
     */
    public SettingsData getSettingsData() {
        userName = DeviceActivationManager.getUserName();
        deviceId = DeviceActivationManager.getDeviceID();
        memberId = String.valueOf(DeviceActivationManager.getMemberId());

        version = AppVersion.getVersionName();
        build = BuildConfigHelper.getInstance().getRevision();

        // The current environment must be non-null, or reading its name throws.
        final ExecutionEnvironment environment =
                SavvyConnectApplication.getExecutionEnvironmentManager().getCurrentEnvironment();
        executionEnvironment = environment.getName();
        mobileServiceHost = environment.getMobileServiceHost();
        vpnServerHost = environment.getVpnServerHost();
        odmServerHost = environment.getOdmServerHost();
        pulseServerHost = environment.getPulseServerHost();

        return this;
    }
}
