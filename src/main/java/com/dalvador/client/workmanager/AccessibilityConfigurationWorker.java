/*
 * Background job that WorkManager runs through LuthWorker.doWork, which times the call. Each run
 * passes this instance to the accessibility configuration manager's onWorkerRun and then reports
 * success.
 */
package com.dalvador.client.workmanager;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dalvador.client.SavvyConnectApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessibilityConfigurationWorker extends LuthWorker {
    private static final Logger logger = LoggerFactory.getLogger(AccessibilityConfigurationWorker.class);

    public AccessibilityConfigurationWorker(Context context, WorkerParameters workerParams) { super(context, workerParams);}

    @Override
    ListenableWorker.Result doWorkNow() {
        logger.info("doWorkNow START");
        SavvyConnectApplication.getAccessibilityConfigManager().onWorkerRun(this) ;
        logger.info("doWorkNow END");
        // Success is returned whenever onWorkerRun returns; an exception from it propagates out of
        // doWork.
        return ListenableWorker.Result.success();
    }
}
