package background;

/**
 * Work a manager does in the background when its worker runs or its state changes.
 */
public interface BackgroundTask {
    void executeBackgroundWork();
}
