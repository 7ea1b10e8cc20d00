/*
 * Waits until the shared hibernation monitor reports a status that is not subject to hibernation,
 * then calls the callback once. The constructor registers the task as a HibernationListener, so
 * the monitor's callbacks set the flag. Meanwhile run polls that flag once a second on whatever
 * thread runs it. The flag is only ever set to true, never cleared, and run stops early if it is
 * interrupted.
 */
package app.hibernation;

import com.dalvador.client.SavvyConnectApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a way to determine if a hibernation has been disabled.
 *
 */
public class HibernationDetectTask implements Runnable, HibernationListener {
    private static final Logger log = LoggerFactory.getLogger(HibernationDetectTask.class);

    private final HibernationMonitor hibernationManager = SavvyConnectApplication.getHibernationManager();
    private final HibernationDetectCallback listener;
    /**
     * Volatile because the monitor sets it on another thread than the one polling it in run.
     */
    volatile boolean hibernationDisabled;
    public HibernationDetectTask(HibernationDetectCallback listener){
        this.listener = listener;
        // Registering before run starts means an early status still sets the flag, and run then
        // returns on its first pass without sleeping.
        hibernationManager.registerListener(this);
    }

    private void notifyListener(){
        log.info("HibernationDetectTask.notifyListener START");
        listener.onDetected();
        log.info("HibernationDetectTask.notifyListener END");
    }

    @Override
    public void onHibernationChanged(int status){
        log.info("onHibernationChanged START");
        // A status that is subject to hibernation leaves the flag as it was, so a later status of
        // that kind cannot undo detection.
        if (!hibernationManager.isSubjectToHibernate(status)){
            log.info("onHibernationChanged sees the hibernation is disabled");
            hibernationDisabled = true;
        }
        log.info("onHibernationChanged END");
    }

    @Override
    public void run() {
        log.info("HibernationDetectTask.run START");
        log.info("HibernationDetectTask.run entering infinite loop for Hibernation check");
        while (true){
            log.info(String.format("HibernationDetectTask.run sees Hibernation %s disabled", (hibernationDisabled) ? "IS" : "IS NOT"));
            if (hibernationDisabled){
                break;
            }
            try {
                log.info("HibernationDetectTask.run preparing to sleep 1 second");
                Thread.sleep(1000);
                log.info("HibernationDetectTask.run preparing back from 1 second sleep");
            } catch (InterruptedException e) {
                log.info("HibernationDetectTask.run was interrupted while checking if Hibernation is disabled");
                break;
            }
        }
        log.info(String.format("HibernationDetectTask.run leaving infinite loop for Hibernation status check, Hibernation %s disabled", (hibernationDisabled) ? "IS" : "IS NOT"));
        // If an interrupt ended the loop while the flag was still false, the callback is not
        // called.
        if (hibernationDisabled){
            notifyListener();
        }
        log.info("HibernationDetectTask.run DONE");
    }
}
