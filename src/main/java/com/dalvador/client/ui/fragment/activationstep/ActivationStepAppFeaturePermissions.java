/*
 * Loads the app's feature permissions as an activation step that is always active. run starts an
 * AppFeaturePermissionsStepTask with this step as listener. Progress states are only logged, and
 * the final state decides whether done receives the permission error message or null.
 */
package com.dalvador.client.ui.fragment.activationstep;

import android.os.Bundle;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.AppFeaturePermissionsStepTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivationStepAppFeaturePermissions extends AbstractActivationStep implements ActivationStepStateChangeListener
{
    private static final Logger logger = LoggerFactory.getLogger(ActivationStepAppFeaturePermissions.class);

    @Override
    public void onStepStateChange(ActivationStepStateEnum state)
    {
        logger.info(String.format("onStepStateChange for state '%s'", state.toString()));
    }

    @Override
    public boolean isActive()
    {
        // always execute this step
        logger.info(String.format("isActive START for activation step '%s'", stepName));

        // Fixed to true, so execute never skips this step and always runs it.
        boolean active = true;
        logger.info(String.format("isActive START for activation step '%s', returning '%s'", stepName, active));


        return active;
    }

    @Override
    public void onActivationStepComplete(ActivationStepStateEnum state)
    {
        logger.info(String.format("onActivationStepComplete START for activation step '%s'", stepName));

        String errorMsg = null;
        // Anything but COMPLETE counts as failure, so the activation listener receives the
        // permission error text.
        if(!ActivationStepStateEnum.COMPLETE.equals(state))
        {
            errorMsg = SavvyConnectApplication.getAppContext()
                    .getString(R.string.feature_permission_configuration_download_error);
        }

        logger.info(String.format("onActivationStepComplete calling done with failure message '%s'", errorMsg));

        done(errorMsg);

        logger.info(String.format("onActivationStepComplete DONE for activation step '%s'", stepName));    }

    @Override
    public void run()
    {
        logger.info(String.format("run START for activation step '%s'", stepName));
        // Unlike the configuration steps, this task takes no manager, only this step as listener.
        AppFeaturePermissionsStepTask task = new AppFeaturePermissionsStepTask(this);
        task.execute(new Bundle[0]);
        logger.info(String.format("run DONE for activation step '%s'", stepName));
    }

    public ActivationStepAppFeaturePermissions(ActivationStepListener listener)
    {
        // The fixed step name is also what toString returns and what the log lines show.
        super("Get app feature permissions", listener);
    }

    @Override
    public String getSuccessMessage()
    {
        return SavvyConnectApplication.getAppContext().getString(R.string.app_feature_permissions_are_loaded);
    }

    @Override
    public String getProgressMessage()
    {
        return SavvyConnectApplication.getAppContext().getString(R.string.checking_app_feature_permissions);
    }


}
