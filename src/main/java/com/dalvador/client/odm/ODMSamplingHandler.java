/*
 * Drives repeated ODM sampling on a given Looper by posting one self-rescheduling runnable at a
 * time. Each run asks the service to handle a sample and then report generation and sending, and
 * then posts a fresh runnable timed to the next sample time. The runnables set records which
 * posted instances are still live: startRunnable resets it to one instance and stopHandler empties
 * it. A run that finds itself missing from the set stops at its next checkpoint and does not
 * reschedule.
 */
package com.dalvador.client.odm;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import app.usage.UsageStatsReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODMSamplingHandler extends Handler {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(ODMSamplingHandler.class);

    /**
     * Starts as NOT_STARTED, becomes STARTED when a runnable is posted, RUNNING while run executes
     * and STOPPED after stopHandler; static, so every handler instance shares it.
     */
    public static RunnableState runnableState = RunnableState.NOT_STARTED;
    private final Set<ODMSampleRunnable> runnables = new HashSet<>();
    private final LuthODMService service;

    public ODMSamplingHandler(LuthODMService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    private class ODMSampleRunnable implements Runnable {

        private final LuthODMService service;

        public ODMSampleRunnable(LuthODMService service) {
            this.service = service;
        }

        @Override
        public void run() {
            LOGGER.info(String.format("ODMSampleRunnable.run START, there are" +
                    " currently '%s' active runnables", runnables.size()));
            runnableState = RunnableState.RUNNING;
            try {
                // Checked before each service call and again before rescheduling, so a stop that
                // lands between steps cuts the run short at the next checkpoint.
                if (!isRunnableActive(this)) {
                    LOGGER.info("ODMSampleRunnable.run sees mODMSampleHandler" +
                            " has been aborted, returning instead of handling " +
                            "report sample");
                    return;
                }
                service.handleReportSample();

                if (!isRunnableActive(this)) {
                    LOGGER.info("ODMSampleRunnable.run sees mODMSampleHandler" +
                            " has been aborted, returning instead of handling " +
                            "report gen/send");
                    return;
                }
                service.handleReportGenAndSend();

            } catch (Exception e) {
                LOGGER.error(String.format("ODMSampleRunnable.run caught " +
                        "exception handling samples or report gen/send: '%s'",
                        e.getLocalizedMessage()));
            } finally {
                LOGGER.info(String.format("ODMSampleRunnable.run sees " +
                        "current app standby bucket is '%s'",
                        UsageStatsReader.getInstance().getStandbyBucket()));
                if (!isRunnableActive(this)) {
                    LOGGER.info("ODMSampleRunnable.run sees " +
                            "mODMSampleHandler has been aborted, returning " +
                            "instead of scheduling another run");
                } else {
                    long now = System.currentTimeMillis();
                    long next = ODMSampleTiming.getNextSampleTime();
                    // Clamped at zero: with now at 12,500 and next at 10,000 the delay is 0 and
                    // the runnable is posted at once; with now at 10,000 and next at 70,000 it
                    // waits 60,000 ms.
                    long diff = Math.max(0, next - now);
                    LOGGER.info(String.format("ODMSampleRunnable.run sees " +
                                    "now is '%s', next sample time is '%s', so" +
                                    " rescheduling runnable to run in '%s' millis",
                            now, next, diff));
                    rescheduleRunnable(this, diff);
                }
            }
            LOGGER.info(String.format("ODMSampleRunnable.run DONE, there are " +
                    "now '%s' active runnables", runnables.size()));
        }
    }

    /**
     * Drops the finished instance from the set and posts a new one, so only the newest runnable
     * counts as active. If the post fails the new instance is never recorded.
     */
    protected void rescheduleRunnable(ODMSampleRunnable runnable, long delay) {
        LOGGER.info("rescheduleRunnable START");
        runnableState = RunnableState.STARTED;
        removeRunnable(runnable);

        runnable = new ODMSampleRunnable(service);

        boolean success;

        if (delay <= 0) {
            LOGGER.info("rescheduleRunnable executing immediate post");
            success = post(runnable);
        } else {
            LOGGER.info(String.format("rescheduleRunnable executing " +
                    "postDelayed '%s' millis", delay));
            success = postDelayed(runnable, delay);
        }

        if (success) {
            LOGGER.info("rescheduleRunnable post was successful");
            addRunnable(runnable);
        } else {
            LOGGER.error("rescheduleRunnable post FAILED, ODM SAMPLING " +
                    "HAS STALLED");
        }
        LOGGER.info("rescheduleRunnable DONE");
    }

    /**
     * Clears all queued callbacks and recorded runnables before posting, so any earlier chain is
     * cut off and one new instance is live.
     */
    protected void startRunnable() {
        LOGGER.info("startRunnable START");
        runnableState = RunnableState.STARTED;
        removeCallbacksAndMessages(null);
        clearRunnables();
        ODMSampleRunnable odmSampleRunnable = new ODMSampleRunnable(service);
        addRunnable(odmSampleRunnable);

        if (post(odmSampleRunnable)) {
            LOGGER.info("startRunnable post was successful");
        } else {
            LOGGER.error("startRunnable post FAILED, ODM SAMPLING " +
                    "HAS STALLED");
        }
        LOGGER.info("startRunnable DONE");
    }

    /**
     * Removing queued callbacks drops pending runs, and clearing the set makes a run already in
     * progress stop at its next checkpoint instead of rescheduling.
     */
    protected void stopHandler() {
        LOGGER.info("ODMSamplingHandler.stopHandler START");
        runnableState = RunnableState.STOPPED;
        removeCallbacksAndMessages(null);
        clearRunnables();
        LOGGER.info("ODMSamplingHandler.stopHandler DONE");
    }

    private void addRunnable(ODMSampleRunnable runnable) {
        runnables.add(runnable);
    }

    private void clearRunnables() {
        runnables.clear();
    }

    private void removeRunnable(ODMSampleRunnable runnable) {
        runnables.remove(runnable);
    }

    protected boolean isRunnableActive(ODMSampleRunnable runnable) {
        return runnables.contains(runnable);
    }
}
