/*
 * Background job run through LuthWorker.doWork. It passes this instance to the ODM manager's
 * doWorkNow and reports success; ODMReportGenerateWorker and ODMReportSendWorker call the same
 * handler.
 */
package com.dalvador.client.workmanager;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dalvador.client.SavvyConnectApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODMConfigurationWorker extends LuthWorker {
    private static final Logger logger = LoggerFactory.getLogger(ODMConfigurationWorker.class);

    public ODMConfigurationWorker(Context context, WorkerParameters workerParams) { super(context, workerParams);}

    @Override
    ListenableWorker.Result doWorkNow() {
        logger.info("doWorkNow START");
        // The handler receives the worker instance itself, which is its only input from this
        // class.
        SavvyConnectApplication.getLuthODMManager().doWorkNow(this) ;
        logger.info("doWorkNow END");
        return ListenableWorker.Result.success();
    }
}
