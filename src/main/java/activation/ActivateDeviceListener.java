package activation;

import android.os.Bundle;

/**
 * Receives the result of a device activation.
 */
public interface ActivateDeviceListener {
    /**
     * Invoked when the activation of the current device is complete.
     *
     * @param result activation result
     */
    void onActivationResult(final Bundle result);
}
