/*
 * Downloads the accessibility configuration as an activation step, only when the accessibility
 * feature permission is granted. run starts an AccessibilityConfigStep with the config manager and
 * this step as its listener. Intermediate states are only logged, and the final state becomes a
 * failure message or null before done reports to the activation listener.
 */
package com.dalvador.client.ui.fragment.activationstep;

import android.os.Bundle;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.accessibility.AccessibilityConfigManager;
import app.accessibility.AccessibilityConfigStep;

public class ActivationStepAccessibilityConfig extends AbstractActivationStep implements ActivationStepStateChangeListener
{
    private static final Logger logger = LoggerFactory.getLogger(ActivationStepAccessibilityConfig.class);


    @Override
    public void onStepStateChange(ActivationStepStateEnum state)
    {
        logger.info(String.format("onStepStateChange for state '%s'", state.toString()));
    }

    @Override
    public boolean isActive()
    {
        logger.info(String.format("isActive START for activation step '%s'", stepName));
        // Without the permission, execute skips the step and reports it finished without error.
        boolean active = SavvyConnectApplication.getFeaturePermissionsManager().isGranted(FeaturePermissionEnum.ACCESSIBILITY);
        logger.info(String.format("isActive START for activation step '%s', returning '%s'", stepName, active));
        return active;
    }

    @Override
    public void onActivationStepComplete(ActivationStepStateEnum state)
    {
        logger.info(String.format("onActivationStepComplete START for activation step '%s'", stepName));

        String errorMsg = null;
        // Any final state other than COMPLETE, FAILED included, yields the download error message.
        if(!ActivationStepStateEnum.COMPLETE.equals(state))
        {
            errorMsg = SavvyConnectApplication.getAppContext()
                    .getString(R.string.accessibility_configuration_download_error);
        }

        logger.info(String.format("onActivationStepComplete calling done with failure message '%s'", errorMsg));

        done(errorMsg);

        logger.info(String.format("onActivationStepComplete DONE for activation step '%s'", stepName));
    }

    @Override
    public void run()
    {
        logger.info(String.format("run START for activation step '%s'", stepName));

        AccessibilityConfigManager mgr = SavvyConnectApplication.getAccessibilityConfigManager();
        logger.info("onFeaturePermissionsRequestComplete requesting accessibility config");
        // Runs on the UI thread through execute; this step is passed as the listener for the
        // task's state changes and final result.
        AccessibilityConfigStep task = new AccessibilityConfigStep(mgr, this);
        // An empty Bundle array, since the task takes no parameters.
        task.execute(new Bundle[0]);
        logger.info(String.format("run DONE for activation step '%s'", stepName));
    }

    public ActivationStepAccessibilityConfig(ActivationStepListener listener)
    {
        super("Get accessibility configuration", listener);
    }

    @Override
    public String getSuccessMessage()
    {
        return SavvyConnectApplication.getAppContext().getString(R.string.accessibility_configuration_downloaded);
    }

    @Override
    public String getProgressMessage()
    {
        return SavvyConnectApplication.getAppContext().getString(R.string.downloading_accessibility_configuration);
    }
}
