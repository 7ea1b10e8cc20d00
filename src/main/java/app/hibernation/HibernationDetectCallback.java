package app.hibernation;

/**
 * A simple listener interface for when Hibernation is disabled.
 *
 */
public interface HibernationDetectCallback {
    /**
     * Called at most once per run of HibernationDetectTask, on the thread running it.
     */
    void onDetected();
}
