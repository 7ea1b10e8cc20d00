/*
 * Activation step that fetches the VPN connection configuration in the background and finishes
 * with a success or an error message. isActive decides beforehand whether the step applies on this
 * device at all. run hands this step, which implements ActivationStepStateChangeListener, to a
 * VpnConfigRequestTask. onActivationStepComplete is where the step finishes: it calls done with no
 * message for COMPLETE and with an error string otherwise. onStepStateChange only logs the state
 * it receives.
 */
package com.dalvador.client.ui.fragment.activationstep;

import android.os.Build;
import android.os.Bundle;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;

import app.vpn.VpnConfigRequestTask;
import app.vpn.VpnConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivationStepVPNConnectionConfig extends AbstractActivationStep implements ActivationStepStateChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(ActivationStepVPNConnectionConfig.class);

    public ActivationStepVPNConnectionConfig(final ActivationStepListener activationStepListener) {

        super("Get VPN connection configuration", activationStepListener);
    }

    @Override
    public String getSuccessMessage() {

        return SavvyConnectApplication.getAppContext().getString(R.string.vpn_connection_configuration_downloaded);
    }

    @Override
    public String getProgressMessage() {

        return SavvyConnectApplication.getAppContext().getString(R.string.downloading_vpn_connection_configuraiton);
    }

    @Override
    public void onStepStateChange(ActivationStepStateEnum activationStepStateEnum) {

        ActivationStepVPNConnectionConfig.logger.info(String.format("onStepStateChange for state '%s'", activationStepStateEnum.toString()));
    }

    /**
     * Below API level 30 (Android 11, VERSION_CODES.R) this returns false without asking the
     * permission manager. From 30 up, the result is whether the VPN feature permission is granted.
     * So a device at API 29 skips the step even if VPN was granted.
     */
    @Override
    public boolean isActive() {

        boolean isActive;
        ActivationStepVPNConnectionConfig.logger.info(String.format("isActive START for activation step '%s'", this.stepName));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

            ActivationStepVPNConnectionConfig.logger.info(String.format("isActive sees Android OS version '%s' is less than min required version '%s'", Build.VERSION.SDK_INT, Build.VERSION_CODES.R));
            isActive = false;
        }
        else {

            isActive = SavvyConnectApplication.getFeaturePermissionsManager().isGranted(FeaturePermissionEnum.VPN);
            ActivationStepVPNConnectionConfig.logger.info(String.format("isActive START for activation step '%s', returning '%s'", this.stepName, isActive));
        }

        return isActive;
    }

    @Override
    public void onActivationStepComplete(ActivationStepStateEnum activationStepStateEnum) {

        ActivationStepVPNConnectionConfig.logger.info(String.format("onActivationStepComplete START for activation step '%s'", this.stepName));
        String errorMessage = null;

        // Only COMPLETE counts as success and passes null to done. FAILED, CANCELLED_BY_USER, and
        // even STARTING or IN_PROGRESS produce a non-null error message.
        if (!ActivationStepStateEnum.COMPLETE.equals(activationStepStateEnum)) {

            errorMessage = SavvyConnectApplication.getAppContext().getString(R.string.vpn_connection_configuration_download_error);
        }

        ActivationStepVPNConnectionConfig.logger.info(String.format("onActivationStepComplete calling done with failure message '%s'", errorMessage));
        this.done(errorMessage);
        ActivationStepVPNConnectionConfig.logger.info(String.format("onActivationStepComplete DONE for activation step '%s'", this.stepName));
    }

    @Override
    public void run() {

        ActivationStepVPNConnectionConfig.logger.info(String.format("run START for activation step '%s'", this.stepName));
        VpnConfigService vpnConfigManager = SavvyConnectApplication.getVpnConnectionConfigManager();

        // Start a vpn connection config request
        ActivationStepVPNConnectionConfig.logger.info("onFeaturePermissionsRequestComplete requesting vpn connection config");
        // The step passes itself to the task, so as an ActivationStepStateChangeListener it can
        // receive progress in onStepStateChange and the final state in onActivationStepComplete.
        VpnConfigRequestTask vpnConfigRequestTask = new VpnConfigRequestTask(vpnConfigManager, this);
        // An empty Bundle array is passed, so no parameters go to the task.
        vpnConfigRequestTask.execute(new Bundle[0]);
        ActivationStepVPNConnectionConfig.logger.info(String.format("run DONE for activation step '%s'", this.stepName));
    }
}
