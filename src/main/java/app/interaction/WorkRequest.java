/*
 * Holds one interaction event and the device, user and session it belongs to, stamped when built
 * and later read by EventSenderTask.
 */
package app.interaction;

public class WorkRequest {
    private final Long timestamp;
    private final InteractionEvent event;
    private final String data;
    private final String deviceId;
    private final String emailAddress;
    private final String userInteractionId;

    public WorkRequest(String deviceId, String emailAddress, String userInteractionId, InteractionEvent event, String data) {
        // Creation time in epoch milliseconds, not send time, so a request that waits in the queue
        // keeps the moment it was logged.
        this.timestamp = System.currentTimeMillis();
        this.deviceId = deviceId;
        this.emailAddress = emailAddress;
        this.userInteractionId = userInteractionId;
        this.event = event;
        this.data = data;
    }


    public String getData() {
        return data;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public InteractionEvent getEvent() {
        return event;
    }

    public String getUserInteractionId() {
        return userInteractionId;
    }

}
