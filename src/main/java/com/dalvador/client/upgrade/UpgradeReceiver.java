/*
 * Reacts to a package-replaced broadcast by queuing the upgrade-notification worker through
 * LuthWorkManager, then makes sure LuthIntentService is running whatever the action was. A null
 * intent is treated as a package replacement.
 */
package com.dalvador.client.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvador.client.LuthIntentService;
import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.workmanager.LuthWorkManager;
import com.dalvador.client.workmanager.SendUpgradeWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedules the upgrade notification worker when the app package has been replaced.
 */
public class UpgradeReceiver extends BroadcastReceiver {

    private final static Logger LOG = LoggerFactory.getLogger(UpgradeReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.info(String.format("onReceive START for intent action '%s'", (intent == null) ? "null" : intent.getAction()));
        String action;
        if (intent == null) {
            // A null intent falls back to the package-replaced action, so the upgrade worker is
            // still scheduled in that case.
            action = Intent.ACTION_MY_PACKAGE_REPLACED;
            LOG.info(String.format("onReceive Intent is null, using default action '%s'", action));
        }
        else {
            action = intent.getAction();
        }
        LOG.info(String.format("onReceive received package replacement event: '%s'", "intent:" +intent + " action:" + action));

        // Only the platform package-replaced action or the app's own custom action string
        // schedules the worker; any other action goes straight to ensureRunning.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) || "com.dalvador.client.fred".equals(action)) {
            LOG.info("onReceive scheduling immediate SendUpgradeAlarmReceiver");
            LuthWorkManager luthWorkManager = new LuthWorkManager(SendUpgradeWorker.class,
                    Boolean.TRUE,
                    SavvyConnectApplication.getAppContext(),
                    R.string.worker_send_upgrade_notifiation);

            // The delay passed is 0, which the log line above calls an immediate run.
            luthWorkManager.rescheduleWorker(SavvyConnectApplication.getAppContext(), 0);
        }

        // Runs for every action, including ones that scheduled nothing.
        LuthIntentService.ensureRunning();
    }
}
