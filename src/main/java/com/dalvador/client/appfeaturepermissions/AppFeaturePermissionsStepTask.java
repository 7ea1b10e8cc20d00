/*
 * Activation step that fetches the member's feature permissions through FeaturePermissionsManager
 * and reports to the listener passed to the base class.
 */
package com.dalvador.client.appfeaturepermissions;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.ui.fragment.activationstep.AbstractActivationStepAsyncTask;
import com.dalvador.client.ui.fragment.activationstep.ActivationStepStateChangeListener;

import app.interaction.InteractionEvent;

/**
 * Activation step that fetches the features the server grants this member.
 */
public class AppFeaturePermissionsStepTask extends AbstractActivationStepAsyncTask {

    public AppFeaturePermissionsStepTask(ActivationStepStateChangeListener stateChangeListener) {
        super(stateChangeListener);
    }

    @Override
    public Object obtainConfig() {
        // The manager is reached through the application singleton, so this step must run after
        // Application.onCreate.
        return SavvyConnectApplication.getFeaturePermissionsManager().getConfig(true);
    }

    @Override
    public InteractionEvent getInteractionEvent() {
        // Each of the three event getters returns a fixed constant, the same for every run.
        return InteractionEvent.APP_FEATURE_PERMISSIONS_REQUESTED;
    }

    @Override
    public InteractionEvent getErrorEvent() {
        return InteractionEvent.APP_FEATURE_PERMISSIONS_REQUEST_ERROR;
    }

    @Override
    public InteractionEvent getCompleteEvent() {
        return InteractionEvent.APP_FEATURE_PERMISSIONS_RECEIVED;
    }
}
