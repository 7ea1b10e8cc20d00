package app.interaction;

import com.dalvador.client.SavvyConnectApplication;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;

import activation.DeviceActivationManager;
import app.device.PreferenceKey;
import app.time.PreferenceUtil;
import executor.AppExecutors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends events one at a time. Every event joins a static queue, and at most one EventSenderTask is
 * in flight; its onComplete starts the next one.
 */
public class UserInteractionEventManager implements EventCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserInteractionEventManager.class);
    /**
     * The queue and the future are static and shared by all instances, while userInteractionId
     * belongs to each instance.
     */
    private static final ConcurrentLinkedQueue<WorkRequest> workRequestQueue = new ConcurrentLinkedQueue<>();

    private static Future<EventSenderTask> eventSenderFuture = null;
    private String userInteractionId;


    public UserInteractionEventManager() {
        LOGGER.info("UserInteractionEventManager constructor called");
        // "UNKNOWN" is used until this instance logs APP_STARTED.
        String id = PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.KEY_USER_INTERACTION_ID, null);
        userInteractionId = id != null ? id : "UNKNOWN";

        LOGGER.info(String.format("UserInteractionEventManager will use user interaction id '%s'", userInteractionId));
    }


    /**
     * Stores the id so that a later instance picks it up in its constructor.
     */
    private void generateUserInteractionId() {
        LOGGER.info("generateUserInteractionId START");
        userInteractionId = UUID.randomUUID().toString();

        // Store the user interaction id in shared preferences here for reuse each time an event is logged
        PreferenceUtil.setString(SavvyConnectApplication.getAppContext(), PreferenceKey.KEY_USER_INTERACTION_ID,
                userInteractionId);

        LOGGER.info(String.format("generateUserInteractionId END, returning '%s'", userInteractionId));
    }


    /**
     * A finished future is treated the same as no future, so a task that never reaches onComplete
     * cannot stall the queue.
     */
    private void processNextWorkRequestIfPossible() {
        LOGGER.info("processNextWorkRequestIfPossible START");

        // The queue's lock makes the check and the start one step, so one task runs at a time.
        synchronized (workRequestQueue) {
            // Is there a work request currently being processed?
            if (eventSenderFuture == null || eventSenderFuture.isDone()) {
                LOGGER.info("processNextWorkRequestIfPossible sees no event sender currently active");
                eventSenderFuture = null;

                // Get the next work request from the queue, if there is one
                LOGGER.info("processNextWorkRequestIfPossible polling work request queue for a work request");
                WorkRequest workRequest = workRequestQueue.poll();

                // Is there a work request in the queue?
                if (workRequest != null) {
                    LOGGER.info(String.format("processNextWorkRequestIfPossible processing work request '%s'",workRequest));

                    // Configure the event sender task with the work request and this listener
                    EventSenderTask task = new EventSenderTask(workRequest, this);

                    // Submit the work request to the global ThreadPoolExecutor for processing
                    LOGGER.info("processNextWorkRequestIfPossible submitting work request to ThreadPoolExecutorMgr");
                    try {
                        eventSenderFuture =
                                (Future<EventSenderTask>) AppExecutors.getInstance().submit(task);
                    } catch (ClassCastException e) {

                    }
                }
            }
        }

        LOGGER.info("processNextWorkRequestIfPossible END");
    }


    /**
     * Runs on the worker thread that just finished, through onComplete.
     */
    private void clearSenderAndProcessNext() {
        synchronized (workRequestQueue) {
            // Clear the sender
            eventSenderFuture = null;
            // Let's see if there is another request to process
            processNextWorkRequestIfPossible();
        }
    }
    
    
    public void logEvent(InteractionEvent event, String eventData) {
        LOGGER.info(String.format(
                "logEventNow START called from %s thread for event '%s'",
                Thread.currentThread().getName(), event.toString()));

        // Both ids stay empty strings while the device is not activated.
        String emailAddress = "";
        String deviceId = "";

        if (DeviceActivationManager.deviceHasBeenActivated()) {
            emailAddress = DeviceActivationManager.getUserName();
            deviceId = DeviceActivationManager.getDeviceID();
        }

        // Start a new, unique user interaction id if this is a new session
        if (InteractionEvent.APP_STARTED.equals(event)) {
            // The id is regenerated before the work request is built, so APP_STARTED itself
            // already carries the new id.
            generateUserInteractionId();
        }

        // Create a work request for this event
        LOGGER.info(String.format("logEventNow creating work request for event '%s'", event));
        WorkRequest workRequest = new WorkRequest(
                deviceId,
                emailAddress,
                userInteractionId,
                event,
                eventData
        );

        // Add work request to work request queue
        LOGGER.info(String.format("logEventNow offering work request for event '%s' to work request queue", event));
        workRequestQueue.offer(workRequest);

        // Let's see if we can start processing a new work request
        processNextWorkRequestIfPossible();

        LOGGER.info(String.format(
                "logEventNow END from %s thread for event '%s'",
                Thread.currentThread().getName(), event));
    }


    @Override
    public void onComplete(WorkRequest workRequest) {
        LOGGER.info("onComplete START");
        clearSenderAndProcessNext();
        LOGGER.info("onComplete END");
    }

}
