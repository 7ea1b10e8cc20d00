/*
 * Background job that WorkManager runs through LuthWorker.doWork. Each run calls doWorkNow on the
 * ActivityTrackingSessionProcessor singleton, which receives no worker reference, and then reports
 * success.
 */
package com.dalvador.client.workmanager;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.tracking.ActivityTrackingSessionProcessor;

public class ActivityTrackingSessionSendWorker extends LuthWorker {
    private static final Logger logger21 = LoggerFactory.getLogger(ActivityTrackingSessionSendWorker.class);

    public ActivityTrackingSessionSendWorker(Context context, WorkerParameters workerParams) { super(context, workerParams);}

    @Override
    ListenableWorker.Result doWorkNow() {
        logger21.info("doWorkNow START");
        ActivityTrackingSessionProcessor.getInstance().doWorkNow();
        logger21.info("doWorkNow END");
        // The processor's outcome does not change this result; only an exception thrown by it
        // stops success from being returned.
        return ListenableWorker.Result.success();
    }
}
