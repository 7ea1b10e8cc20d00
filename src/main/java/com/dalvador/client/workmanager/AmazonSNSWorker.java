package com.dalvador.client.workmanager;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dalvador.client.SavvyConnectApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker whose run refreshes the SNS platform endpoint (SnsEndpointManager). The constructor log
 * marks each time an instance is created.
 */
public class AmazonSNSWorker extends LuthWorker {

    private static final Logger logger = LoggerFactory.getLogger(AmazonSNSWorker.class);

    public AmazonSNSWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        logger.info("AmazonSNSWorker sees constructor initialize");
    }

    /**
     * Unlike the other workers here, the handler is called without passing this instance.
     */
    @Override
    ListenableWorker.Result doWorkNow() {
        logger.info("AmazonSNSWorker sees oWorkNow() called");

        SavvyConnectApplication.getSnsEndpointManager().refreshEndpoint();

        return ListenableWorker.Result.success();
    }
}
