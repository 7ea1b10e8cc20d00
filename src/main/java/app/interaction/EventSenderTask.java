/*
 * Sends one queued WorkRequest to the mobile service on an executor thread, then reports back
 * through its EventCallback. run sends first and calls onComplete afterwards, whether the send
 * succeeded or threw, so UserInteractionEventManager can clear its running future and start the
 * next queued request.
 */
package app.interaction;

import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.MobileServiceClient;

public class EventSenderTask implements Runnable {
    private final EventCallback callback;
    private final WorkRequest workRequest;
    private static final  Logger LOGGER = LoggerFactory.getLogger(EventSenderTask.class);



    /**
     * Package-private: tasks are built inside app.interaction, where the queue manager passes
     * itself as the callback.
     */
    EventSenderTask(WorkRequest workRequest, EventCallback callback) {
        this.workRequest = workRequest;
        this.callback = callback;
    }


    /**
     * Unpacks the request and hands every field to the client; an exception from the client call
     * is logged and swallowed, so sendEvent returns normally after a failed send.
     */
    private void sendEvent(WorkRequest currentWorkRequest) {
        LOGGER.info("sendEvent START");

        InteractionEvent event = currentWorkRequest.getEvent();
        String eventData = currentWorkRequest.getData();
        String userInteractionId = currentWorkRequest.getUserInteractionId();
        String deviceId = currentWorkRequest.getDeviceId();
        String emailAddress = currentWorkRequest.getEmailAddress();
        Long timestamp = currentWorkRequest.getTimestamp();

        LOGGER.info("sendEvent will send event " + event.name() +
                (currentWorkRequest.getData().isEmpty() ? "" : ", with data= " + currentWorkRequest.getData()));

        Log.d("UIE", "sendEvent START to log event " + event.name() +
                (eventData.isEmpty() ? "" : ", with data= " + eventData));

        // A new client is made for each send, so no client is shared between tasks.
        MobileServiceClient mobileServiceClient = new MobileServiceClient();

        // Log the event
        try {
            mobileServiceClient.logUserInteractionEvent(
                    timestamp,
                    userInteractionId,
                    deviceId,
                    event,
                    emailAddress,
                    eventData,
                    false);

            LOGGER.info("sendEvent completed successfully for user interaction event " + event.name() +
                    (eventData.isEmpty() ? "" : ", with data= " + eventData));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("UIE", "sendEvent caught error while logging user interaction event " + event.name() +
                    (eventData.isEmpty() ? "" : ", with data= " + eventData));

            LOGGER.info("sendEvent caught error while logging user interaction event " + event.name() +
                    (eventData.isEmpty() ? "" : ", with data= " + eventData));
        }

        LOGGER.info("sendEvent DONE for event " + event.name() +
                (!eventData.isEmpty() ? ", with data= " + eventData : ""));

    }


    @Override
    public void run() {
        sendEvent(workRequest);

        // A null callback is allowed: the event is still sent, but no one is told it finished.
        if (callback != null) {
            callback.onComplete(workRequest);
        }
    }
}
