/*
 * Background job run through LuthWorker.doWork. It passes this instance to the VPN connection
 * config manager's onWorkerRun and reports success when that call returns.
 */
package com.dalvador.client.workmanager;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dalvador.client.SavvyConnectApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VPNConnectionConfigUpdateWorker extends LuthWorker {
    private static final Logger logger = LoggerFactory.getLogger(VPNConnectionConfigUpdateWorker.class);

    public VPNConnectionConfigUpdateWorker(Context context, WorkerParameters workerParams) { super(context, workerParams);}

    @Override
    ListenableWorker.Result doWorkNow() {
        logger.info("doWorkNow START");
        SavvyConnectApplication.getVpnConnectionConfigManager().onWorkerRun(this) ;
        logger.info("doWorkNow END");
        // The manager's call returns nothing here, so the outcome is success unless onWorkerRun
        // throws. In that case the exception propagates out of doWork.
        return ListenableWorker.Result.success();
    }
}
