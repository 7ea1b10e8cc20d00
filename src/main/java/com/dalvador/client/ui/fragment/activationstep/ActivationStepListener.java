package com.dalvador.client.ui.fragment.activationstep;

/**
 * Steps call this through done. A null errorMessage means the step succeeded.
 */
public interface ActivationStepListener
{
    /**
     * @param completeActivationStep with result
     * @param errorMessage non-null if activation failed
     */
    public void onStepFinished(AbstractActivationStep completeActivationStep, String errorMessage);
}
