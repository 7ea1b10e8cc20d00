/*
 * Logs the device in as an activation step, run only while the device has not been activated. run
 * hands the request to the register fragment with this step as the callback. The result bundle's
 * error-reason id decides between a failure message and success. Success also records the first
 * connection and updates the push token before done reports to the listener.
 */
package com.dalvador.client.ui.fragment.activationstep;

import android.os.Bundle;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.notification.FCMService;
import com.dalvador.client.ui.fragment.RegisterFragment;

import activation.ActivateDeviceListener;
import activation.DeviceActivationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.device.RebootTracker;

public class ActivationStepLogIn extends AbstractActivationStep implements ActivateDeviceListener
{
    private static final Logger logger = LoggerFactory.getLogger(AbstractActivationStep.class);

    /**
     * Performs the actual activation request; this step only triggers it and handles its result.
     */
    private final RegisterFragment registerFragment;

    public ActivationStepLogIn(RegisterFragment registerFragment, ActivationStepListener listener)
    {
        super("Log in", listener);
        this.registerFragment = registerFragment;
    }

    @Override
    public boolean isActive()
    {
        logger.info(String.format("isActive START for activation step '%s'", stepName));
        // A device that is already activated skips login and is reported done without error.
        boolean active = ! DeviceActivationManager.deviceHasBeenActivated();
        logger.info(String.format("isActive DONE for activation step '%s', returning '%s'", stepName, active));
        return active;
    }

    @Override
    public void run()
    {
        logger.info(String.format("run START for activation step '%s'", stepName));
        registerFragment.requestDeviceActivation(this);
        logger.info(String.format("run DONE for activation step '%s'", stepName));
    }

    @Override
    public void onActivationResult(Bundle result)
    {
        logger.info("onActivateRequestComplete START");
        String errorMsg;
        // -1 marks success, and any other value is used as a string resource id for the failure
        // message. A missing key gives the generic server error, so it is not taken as success.
        int errorReasonStringId = result.getInt("errorReasonStringId", R.string.internal_server_error);
        // Any value other than -1 is handed straight to getString, so it must be a valid string
        // resource id.
        if(errorReasonStringId != -1)
        {
            errorMsg = SavvyConnectApplication.getAppContext().getString(errorReasonStringId);
        }
        else
        {
            logger.info("onActivateRequestComplete sees login was successful");
            errorMsg = null;
            // Runs only on success and before done, so the first connection is recorded and the
            // FCM token updated before the listener moves on.
            RebootTracker.onFirstConnectionStarted(SavvyConnectApplication.getAppContext());
            FCMService.updateFcmToken(false);
        }
        logger.info(String.format("onActivateRequestComplete calling done with failure message '%s'", errorMsg));
        // Called on both branches, so the listener hears back once for each result.
        done(errorMsg);

        logger.info("onActivateRequestComplete DONE");
    }

    @Override
    public String getSuccessMessage()
    {
        return SavvyConnectApplication.getAppContext().getString(R.string.login_complete);
    }

    @Override
    public String getProgressMessage()
    {
        return SavvyConnectApplication.getAppContext().getString(R.string.logging_in_to_savvyconnect);
    }
}
