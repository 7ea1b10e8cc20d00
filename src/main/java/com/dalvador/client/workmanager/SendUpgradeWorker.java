/*
 * Background job run through LuthWorker.doWork. Each run calls the static
 * UpgradeNotifier.onWorkCompleted with this instance, not a handler fetched from the application,
 * and reports success.
 */
package com.dalvador.client.workmanager;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.upgrade.UpgradeNotifier;

public class SendUpgradeWorker extends LuthWorker {
    private static final Logger logger = LoggerFactory.getLogger(SendUpgradeWorker.class);

    public SendUpgradeWorker(Context context, WorkerParameters workerParams) { super(context, workerParams);}

    @Override
    ListenableWorker.Result doWorkNow() {
        logger.info("doWorkNow START");
        UpgradeNotifier.onWorkCompleted(this);
        logger.info("doWorkNow END");
        // Success is returned whenever onWorkCompleted returns normally.
        return ListenableWorker.Result.success();
    }
}
