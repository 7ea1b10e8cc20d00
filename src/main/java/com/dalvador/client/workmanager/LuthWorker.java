/*
 * Base for the background jobs in this package. WorkManager calls doWork, which marks the worker
 * SUCCEEDED in WorkerStatus, runs the subclass's doWorkNow, stores the elapsed wall-clock
 * milliseconds and returns the subclass result. Both WorkerStatus calls are keyed by the runtime
 * class.
 */
package com.dalvador.client.workmanager;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalvador.client.workerstatus.WorkerStatus;

import androidx.work.WorkInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LuthWorker extends Worker {
    private static final Logger logger = LoggerFactory.getLogger(LuthWorker.class);

    public LuthWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Matches the unique work name that LuthWorkManager schedules under, so log lines from both
     * sides line up.
     */
    public String getWorkerName() {
        return LuthWorkManager.simpleNameOf(this.getClass());
    }

    /**
     * Because this is package-private, only classes in this package can implement it.
     */
    abstract ListenableWorker.Result doWorkNow();

    @Override
    public ListenableWorker.Result doWork() {
        logger.info(String.format("doWork START for worker class '%s'",getWorkerName()));

        long start=System.currentTimeMillis();

        WorkerStatus.getInstance(this.getClass()).updateState(WorkInfo.State.SUCCEEDED);

        ListenableWorker.Result ret=doWorkNow();

        long elapsedMillis=(System.currentTimeMillis()-start);

        WorkerStatus.getInstance(this.getClass()).setExecutionTime(elapsedMillis);

        logger.info(String.format("doWork END for worker class '%s', ran in '%s' ms",getWorkerName(),elapsedMillis));

        return ret;
    }
}
