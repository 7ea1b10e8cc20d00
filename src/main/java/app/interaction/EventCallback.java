/*
 * Tells its implementer that an EventSenderTask finished sending one WorkRequest.
 */
package app.interaction;

public interface EventCallback {
    void onComplete(WorkRequest request);
}
