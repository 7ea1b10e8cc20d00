package com.dalvador.client.ui.mainactivity.coreappfeature;

/** Callback for when the startup of a core app feature is complete or not. */
public interface CoreAppFeatureStatusCallbackInterface {
    /**
     * Marks the completion of coreAppFeature`s start, regardless of whether
     * it is successful or not.
     *
     * @param coreAppFeature The core app feature whose start has finished, successful or not.
     * @param bSuccess       True if the app feature was successfully started.
     */
    void onFeatureStartComplete(AbstractCoreAppFeature coreAppFeature, boolean bSuccess);
}
