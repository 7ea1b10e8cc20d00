package app.interaction;

/**
 * An unchangeable snapshot of one event. The timestamp is taken when logEvent builds the request,
 * not when it is sent, so time spent in the queue does not shift it.
 */
public class WorkRequest {
    private final Long timestamp;
    private final InteractionEvent event;
    private final String data;
    private final String firstId;
    private final String secondId;
    private final String userInteractionId;

    public WorkRequest(String firstId, String secondId, String userInteractionId, InteractionEvent event, String data) {
        this.timestamp = System.currentTimeMillis();
        this.firstId = firstId;
        this.secondId = secondId;
        this.userInteractionId = userInteractionId;
        this.event = event;
        this.data = data;
    }


    public String getData() {
        return data;
    }

    public String getFirstId() {
        return firstId;
    }

    public String getSecondId() {
        return secondId;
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
