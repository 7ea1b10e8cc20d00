/*
 * Background job run through LuthWorker.doWork. It hands this instance to the hibernation
 * manager's doWorkNow, the same handler HibernationCheckWorker uses, and returns success.
 */
package com.dalvador.client.workmanager;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dalvador.client.SavvyConnectApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernationConfigurationWorker extends LuthWorker {
    private static final Logger logger = LoggerFactory.getLogger(HibernationConfigurationWorker.class);

    public HibernationConfigurationWorker(Context context, WorkerParameters workerParams) { super(context, workerParams);}

    @Override
    ListenableWorker.Result doWorkNow() {
        logger.info("doWorkNow START");
        SavvyConnectApplication.getHibernationManager().doWorkNow(this) ;
        logger.info("doWorkNow END");
        // Success is returned whenever the handler returns normally; an exception it throws
        // propagates out of doWork.
        return ListenableWorker.Result.success();
    }
}
