/*
 * Background job run through LuthWorker.doWork. Each run hands this instance to the pulse report
 * handler's doWorkNow, shared with PulseConfigWorker, and then reports success.
 */
package com.dalvador.client.workmanager;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dalvador.client.SavvyConnectApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulseReportWorker extends LuthWorker {
    private static final Logger logger = LoggerFactory.getLogger(PulseReportWorker.class);

    public PulseReportWorker(Context context, WorkerParameters workerParams) { super(context, workerParams);}

    @Override
    ListenableWorker.Result doWorkNow() {
        logger.info("doWorkNow START");
        // The handler gets the running worker instance as its only argument from here.
        SavvyConnectApplication.getPulseReportHandler().doWorkNow(this) ;
        logger.info("doWorkNow END");
        return ListenableWorker.Result.success();
    }
}
