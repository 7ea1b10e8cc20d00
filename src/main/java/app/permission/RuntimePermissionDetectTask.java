package app.permission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import permission.PermissionChecker;

/**
 * This class supports notifying listeners when a given runtime permission has been granted
 */
public class RuntimePermissionDetectTask implements Runnable {

    /**
     * run() blocks its thread until the permission is granted or the thread is interrupted. Start
     * it on a background thread.
     */
    private static final Logger logger = LoggerFactory.getLogger(RuntimePermissionDetectTask.class);

    private final PermissionListener listener;
    private final String permission;

    /**
     * Constructor to setup the functionality and supply required data
     * @param listener  the code that is to receive notification when the permission has been received
     * @param permission the permission to check
     */
    public RuntimePermissionDetectTask(PermissionListener listener, String permission) {
        this.listener = listener;
        this.permission = permission;
    }

    private void notifyListener() {
        // perform the notification
        logger.info(String.format("RuntimePermissionDetectTask.notifyListener START for permission '%s'", this.permission));
        this.listener.onPermissionGranted(this.permission);


        logger.info(String.format("RuntimePermissionDetectTask.notifyListener.run END for permission '%s'", this.permission));
    }

    /**
     * Called when running the task that will check the state of the permission in question
     */
    @Override
    public void run() {
        logger.info(String.format("RuntimePermissionDetectTask.run START for permission '%s'", this.permission));
        logger.info(String.format("RuntimePermissionDetectTask.run entering infinite loop for permission '%s' check", this.permission));
        boolean permissionGranted;
        // Polls once per second with no limit. If the permission is never granted and no interrupt
        // arrives, the loop never ends.
        while (true) {
            logger.info(String.format("RuntimePermissionDetectTask.run checking if the permission '%s' is granted", this.permission));
            permissionGranted = PermissionChecker.isPermissionGranted(this.permission);
            logger.info(String.format("RuntimePermissionDetectTask.run sees permission '%s' %s granted", this.permission, (permissionGranted ? "IS" : "IS NOT")));
            if (permissionGranted) {
                break;
            } else {
                try {
                    logger.info(String.format("RuntimePermissionDetectTask.run, permission '%s', preparing to sleep 1 second", this.permission));
                    Thread.sleep(1000);
                    logger.info(String.format("RuntimePermissionDetectTask.run, permission '%s', preparing back from 1 second sleep", this.permission));
                } catch (InterruptedException exception) {
                    logger.info(String.format("RuntimePermissionDetectTask.run, permission '%s', was interrupted while checking if the permission is granted", this.permission));
                    break;
                }
            }
        }
        logger.info(String.format("RuntimePermissionDetectTask.run leaving infinite loop for permission '%s' check, permission %s granted", this.permission, (!permissionGranted ? "IS NOT" : "IS")));

        // The listener is called at most once per run, on the thread running this task.
        if (permissionGranted) {
            this.notifyListener();
        }

        logger.info(String.format("RuntimePermissionDetectTask.run DONE for permission '%s'", this.permission));
    }
}
