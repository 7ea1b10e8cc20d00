/*
 * Schedules one worker class with WorkManager as unique one-time work, named by the class's simple
 * name, delayed by an interval in seconds and optionally requiring a network.
 * ensureScheduledAtInterval reads the current WorkManager state and calls rescheduleWorker when
 * nothing is RUNNING or ENQUEUED, or when WorkerStatus holds a different interval. Each reschedule
 * records the interval in WorkerStatus and the expected run time in WorkerSharedPrefs;
 * isAllowedToExecuteTask later compares that run time with the clock. Because the request runs
 * once, after it succeeds the next ensure call enqueues it again.
 */
package com.dalvador.client.workmanager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.workerstatus.WorkerStatus;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.time.TimestampFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuthWorkManager {
    /**
     * This is the worker class this instance schedules, and it is also the key used for
     * WorkerStatus and WorkerSharedPrefs.
     */
    Class<? extends LuthWorker> workerClass;
    /**
     * Used as both the unique work name and the request tag. Two worker classes with the same
     * simple name in different packages would share one unique work slot.
     */
    private String workerName;
    private static final Logger logger = LoggerFactory.getLogger(LuthWorkManager.class);
    private Constraints constraints;
    /**
     * Written only by rescheduleWorker and read only in logging. -1 means this instance has not
     * scheduled yet.
     */
    private long lastInterval=-1;

    private LuthWorkManager() {}

    /**
     * isConnected is unboxed, so it must not be null. nameId is a string resource id; it is
     * resolved with context and passed to the work status manager together with the class.
     */
    public LuthWorkManager(Class<? extends LuthWorker> clzz, Boolean isConnected, Context context, int nameId) {
        workerClass = clzz;
        workerName=LuthWorkManager.simpleNameOf(workerClass);

        logger.info(String.format("LuthWorkManager constructor START for workerClass '%s'",getWorkerName()));

        Constraints.Builder constraintsBuilder = new Constraints.Builder();

        // When this is false, no network type is set and the builder keeps WorkManager's default
        // of NOT_REQUIRED.
        if (isConnected) {
            constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        }
        constraints = constraintsBuilder.build();
        SavvyConnectApplication.getWorkStatusManager().registerWorker(clzz, context.getString(nameId), context);

        logger.info(String.format("LuthWorkManager constructor END for workerClass '%s'",getWorkerName()));
    }

    public static String simpleNameOf(Class<? extends LuthWorker> clzz) {
        return clzz.getSimpleName();
    }

    /**
     * Translates constraints features into String.
     *
     * @param cons constraints to describe
     * @return a text description of the constraints
     */
    private String describeConstraints(Constraints cons) {

        boolean requiresBatteryNotLow = cons.requiresBatteryNotLow();
        boolean requiresCharging = cons.requiresCharging();
        boolean requiresDeviceIdle=false;

        // requiresDeviceIdle is read only on API 23 and above; on older devices it is reported as
        // false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requiresDeviceIdle=cons.requiresDeviceIdle();

        boolean requiresStorageNotLow = cons.requiresStorageNotLow();

        NetworkType requiredNetType = cons.getRequiredNetworkType();

        // Example for a connected manager:
        // {requiresBatteryNotLow:false,requiresCharging:false,requiresDeviceIdle:false,requiresStorageNotLow:false,requiredNetworkType:CONNECTED}.
        return "{"
                + String.format("requiresBatteryNotLow:%s", requiresBatteryNotLow)
                + String.format(",requiresCharging:%s", requiresCharging)
                + String.format(",requiresDeviceIdle:%s", requiresDeviceIdle)
                + String.format(",requiresStorageNotLow:%s", requiresStorageNotLow)
                + String.format(",requiredNetworkType:%s", requiredNetType) + "}";
    }

    /**
     * Returns the state of the unique work named after the worker class, or null when no such work
     * exists or the query fails. The get() call blocks the calling thread until WorkManager
     * answers, and only the first WorkInfo is used.
     */
    private WorkInfo.State getWorkerState() {
        logger.info(String.format("getWorkerState START for '%s'", getWorkerName()));
        WorkInfo.State state = null;

        try {
            List<WorkInfo> workInfoList = WorkManager.getInstance(SavvyConnectApplication.getAppContext())
                    .getWorkInfosForUniqueWork(getWorkerName())
                    .get();
            if ((workInfoList != null) && (!workInfoList.isEmpty())) {
                WorkInfo workInfo = workInfoList.get(0);
                logger.info(String.format("getWorkerState for worker class '%s', workInfo '%s'", getWorkerName(), workInfo));
                state = workInfo.getState();
            }
        } catch (Exception ex) {
            // Any exception, including interruption of the blocking get, is logged and swallowed,
            // which leaves state null.
            logger.info(String.format("getWorkerState for worker class '%s', caught exception '%s'", getWorkerName(), ex.getMessage()));
        }

        logger.info(String.format("getWorkerState DONE for '%s', returning '%s'", getWorkerName(), ((state == null) ? "NULL" : state)));
        return state;
    }

    // -------------------- Schedulers
    public void ensureScheduledAtInterval(Context context, int intervalInSecs) {
        logger.info(String.format("LuthWorkManager ensureWorkerIsScheduledAtInterval START for class '%s', interval '%s'", getWorkerName(), intervalInSecs));
        // Any state other than RUNNING or ENQUEUED leads to a fresh schedule. That includes
        // BLOCKED, SUCCEEDED, CANCELLED and a null state.
        if (!isWorkerRunningOrEnqueued()) {
            logger.info(String.format("LuthWorkManager ensureWorkerIsScheduledAtInterval sees worker %s is not scheduled, scheduling to run at interval '%s'", getWorkerName(), intervalInSecs));
            rescheduleWorker(context, intervalInSecs);
        } else if (isIntervalChanged(intervalInSecs)) {
            // Example: WorkerStatus holds 3600 and the call asks for 1800 while the work is
            // ENQUEUED, so the pending request is replaced by one delayed 1800 seconds. A request
            // for 3600 falls to the branch below and changes nothing.
            logger.info(String.format("LuthWorkManager ensureWorkerIsScheduledAtInterval sees worker '%s' is running at interval '%s', rescheduling at new interval '%s'", getWorkerName(), this.lastInterval, intervalInSecs));
            rescheduleWorker(context, intervalInSecs);
        } else {
            logger.info(String.format("LuthWorkManager ensureWorkerIsScheduledAtInterval sees worker '%s' is already scheduled to run at interval '%s', will NOT reschedule", getWorkerName(), intervalInSecs));
        }
        logger.info(String.format("LuthWorkManager ensureWorkerIsScheduledAtInterval END for class '%s', interval '%s'", getWorkerName(), intervalInSecs));
    }


    /**
     * Returns true only once a run time has been stored and the clock has reached it. Example:
     * scheduling at 1,000,000 ms with 60 seconds stores 1,060,000; at 1,059,999 this returns
     * false, and at 1,060,000 it returns true.
     */
    public boolean isAllowedToExecuteTask() {
        logger.info("isAllowExecuteTask START");
        long nextStartTime = WorkerSharedPrefs.getInstance().getNextRunTime(this.workerClass);

        if(nextStartTime == -1) {
            logger.info("isAllowExecuteTask sees next start time is not set, returning false");
            return false;
        }
        logger.info(String.format(Locale.US,"isAllowExecuteTask, nextStartTime is %s", TimestampFormatter.format(nextStartTime)));
        boolean ret = nextStartTime <= System.currentTimeMillis();
        logger.info(String.format("isAllowExecuteTask END returning %b", ret));
        return ret;
    }



    /**
     * A null state, meaning no work or a failed query, counts as not running.
     */
    public Boolean isWorkerRunningOrEnqueued() {

        logger.info(String.format("isRunningNew START for worker class '%s'",getWorkerName()));

        WorkInfo.State state = getWorkerState();
        Boolean ret = ((state == WorkInfo.State.RUNNING) || (state == WorkInfo.State.ENQUEUED));

        logger.info(String.format("isRunningNew DONE for worker class '%s', state '%s', returning '%s'",getWorkerName(),((state==null) ? "NULL" : state),ret));

        return ret;
    }

    public Boolean isIntervalChanged(int intervalInSecs) {
        logger.info(String.format("isWorkerIntervalChanged START for worker class '%s'",getWorkerName()));

        // Compares against the interval WorkerStatus recorded in rescheduleWorker, not against
        // lastInterval.
        Boolean ret = WorkerStatus.getInstance(workerClass).getInterval() != intervalInSecs;
        logger.info(String.format("isWorkerIntervalChanged DONE for worker class '%s', returning '%s'",getWorkerName(),ret));
        return ret;
    }

    // cancel and resubmit an enqueued task
    public void rescheduleWorker(Context context, long intervalSecs) {
        // Whatever is queued or running under this name gets replaced, so calling this restarts
        // the delay from now even when the interval is unchanged.
        Log.i("WorkManager",  "rescheduleWorker invoked for " + getWorkerName()+" with interval of "+intervalSecs+" seconds");
        logger.info(String.format("rescheduleWorker START for worker class '%s' with interval of '%s' secs",getWorkerName(),intervalSecs));

        // Queries WorkManager, a blocking call, only to log the state before the change. The
        // interval is then narrowed to int for WorkerStatus, and that is the value
        // isIntervalChanged compares against.
        logger.info(String.format("rescheduleWorker sees WorkManager status of worker class '%s' IS CURRENTLY: '%s'",getWorkerName(),getWorkerState()));

        // record the interval in the worker status
        WorkerStatus.getInstance(workerClass).scheduleWork((int)intervalSecs);

        // build a one-time request delayed by the interval
        logger.info(String.format("rescheduleWorker() building OneTimeWorkRequest for worker class '%s' with interval of '%s' secs and constraints '%s'",getWorkerName(),intervalSecs, describeConstraints(constraints)));
        // The request is tagged with the same worker name that the enqueue call, getWorkerState
        // and stopWorker use. They must stay identical.
        OneTimeWorkRequest workRequest=
                new OneTimeWorkRequest.Builder(workerClass)
                        .setInitialDelay(intervalSecs, TimeUnit.SECONDS)
                        .setConstraints(constraints)
                        .addTag(getWorkerName())
                        .build();

        // REPLACE cancels any existing work with this name, including a run in progress, before
        // the new request takes its place. The enqueue is asynchronous, so the state logged
        // afterwards may still show the old work.
        WorkManager
                .getInstance(context)
                .enqueueUniqueWork(
                        getWorkerName(),
                        ExistingWorkPolicy.REPLACE,
                        workRequest
                );

        // The stored time is computed from the clock at this point. Constraints such as the
        // network requirement can make the actual run later than this time.
        WorkerSharedPrefs.getInstance().scheduleNextRun(workerClass, intervalSecs);

        logger.info(String.format("rescheduleWorker sees WorkManager status of worker class '%s' AFTER enqueueing work: '%s'",getWorkerName(),getWorkerState()));
        this.lastInterval = intervalSecs;
        logger.info(String.format("rescheduleWorker END for worker class '%s' with interval of '%s' secs",getWorkerName(),intervalSecs));
    }

    /**
     * Cancels the unique work but leaves the WorkerStatus interval and the stored next run time in
     * place. isAllowedToExecuteTask can therefore still return true afterwards, and a later
     * ensureScheduledAtInterval sees the cancelled state and schedules again.
     */
    public void stopWorker() {
        Log.i("WorkManager",  "stopWorker() invoked for " + getWorkerName());
        logger.info(String.format("stopWorker START for worker class '%s'",getWorkerName()));

        WorkManager
                .getInstance(SavvyConnectApplication.getAppContext())
                .cancelUniqueWork(getWorkerName());

        logger.info(String.format("stopWorker END for worker class '%s'",getWorkerName()));
    }

    public String getWorkerName() {
        return this.workerName;
    }
}
