/*
 * Reports an app upgrade to the mobile service when a SendUpgradeWorker finishes, and reschedules
 * that worker with a growing delay when the report fails. The retry delay is static state shared
 * across calls: it is reset to zero after a success, set to 30 seconds after the first failure,
 * and doubled after each further one. A device that has not been activated gets no report and no
 * retry.
 */
package app.upgrade;

import android.content.Context;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.http.HttpConnStatus;
import com.dalvador.client.workmanager.LuthWorkManager;
import com.dalvador.client.workmanager.LuthWorker;
import com.dalvador.client.workmanager.SendUpgradeWorker;
import com.dalvador.core.service.ServiceEndpointData;

import activation.DeviceActivationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.device.AppVersion;
import app.device.DeviceInfo;
import app.device.SimStateReader;
import service.MobileServiceClient;

public class UpgradeNotifier {
    private static final Logger LOG = LoggerFactory.getLogger(UpgradeNotifier.class);

    /**
     * Zero means the last attempt succeeded or none has failed yet; since it is static, the
     * backoff carries across worker runs within one process.
     */
    private static int retryDelayMillis = 0;

    /**
     * Only a SendUpgradeWorker triggers a report; any other worker is logged and ignored.
     */
    public static void onWorkCompleted(LuthWorker worker) {
        LOG.info(String.format("onWorkCompleted called for worker class '%s'", worker.getWorkerName()));

        if (worker instanceof SendUpgradeWorker) {
            LOG.info("onWorkCompleted processing  SendUpgradeWorkManager");
            sendUpgradeNotification();
        } else {
            LOG.warn(String.format("onAlarm called for unsupported receiver class '%s'", worker.getWorkerName()));
        }

        LOG.info("onWorkCompleted DONE");
    }

    private static void sendUpgradeNotification() {
        Context context = SavvyConnectApplication.getAppContext();

        LOG.info("doWorkToSendUpgradeNotification START");
        boolean success = true;
        // Returning here skips both the report and the retry scheduling, and leaves the retry
        // delay as it was.
        if (!DeviceActivationManager.deviceHasBeenActivated()) {
            LOG.warn("Device has not been activated, this is NOT an upgrade");
            return;
        } else {
            Integer luthMemberId = DeviceActivationManager.getMemberId();
            String deviceId = DeviceActivationManager.getDeviceID();
            String versionName = AppVersion.getVersionName();
            String mobileCarrier = SimStateReader.getSimOperator(context);
            String os = "Android";
            String deviceModel = DeviceInfo.getManufacturerAndModel();

            MobileServiceClient mobileServiceClient = new MobileServiceClient();
            try {
                ServiceEndpointData returnStatus = mobileServiceClient.sendUpgradeNotification(
                        luthMemberId,
                        deviceId,
                        versionName,
                        mobileCarrier,
                        os,
                        deviceModel,
                        false
                );
                // Success needs both a non-null response and a SUCCESS status; any other status
                // counts as a failure and is retried.
                if (returnStatus != null && returnStatus.getResponseStatus().equals(HttpConnStatus.SUCCESS)) {
                    success = true;
                } else {
                    success = false;
                }

            } catch (Exception ex) {
                // Any exception from gathering the call or from the service counts as a failure
                // and leads to a retry.
                LOG.error(String.format("doWorkToSendUpgradeNotification exception '%s'", ex.getLocalizedMessage()));
                success = false;
            }
        }
        if (success) {
            retryDelayMillis = 0;
        } else {
            // setup exponential backoff retry

            if (retryDelayMillis == 0) {
                // first time, set retry to 30 seconds
                retryDelayMillis = 30 * 1000;
            } else {
                // exponential backoff, double the retry delay
                retryDelayMillis = retryDelayMillis * 2;
            }
            // Successive failures give delays of 30000, 60000 and 120000 ms, logged as 30, 60 and
            // 120 seconds. The rescheduled worker takes the delay in whole seconds, hence the
            // division by 1000.
            LOG.info(String.format("doWorkToSendUpgradeNotification setting alarm to retry in %s seconds", retryDelayMillis / 1000));

            // instantiate the work manager using a new instance of SendUpgradeWorker with the retry delay, which it takes in seconds
            new LuthWorkManager(SendUpgradeWorker.class, true, SavvyConnectApplication.getAppContext(), R.string.worker_send_upgrade_notifiation).rescheduleWorker(SavvyConnectApplication.getAppContext(), retryDelayMillis / 1000);
        }
        LOG.info("doWorkToSendUpgradeNotification DONE");
    }
}
