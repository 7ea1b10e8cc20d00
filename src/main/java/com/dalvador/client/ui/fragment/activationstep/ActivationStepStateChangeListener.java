/*
 * Callback for reporting an activation step's state changes and its final state.
 */
package com.dalvador.client.ui.fragment.activationstep;

public interface ActivationStepStateChangeListener {

    void onStepStateChange(ActivationStepStateEnum activationStepStateEnum);
    void onActivationStepComplete(ActivationStepStateEnum activationStepStateEnum);

}
