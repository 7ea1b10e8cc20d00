/*
 * Uploads the app's rolled log files to an S3 bucket and reports the upload's outcome to the user
 * as toasts, in debug builds only, since every entry point first checks isAwsEnabled. sendLogToAWS
 * gathers the log file paths, a device id and a member id, and packs them with the bucket name
 * into a Bundle. It then runs an S3UploadTask that is handed this sender. Status strings come back
 * through updateAwsTransferStatus, which routes them to per-status handlers. The complete and
 * failed handlers clear transferPending and show a toast built from the localized text that the
 * constructor loads into statusMessages.
 */
package com.dalvador.client.ui.fragment.vpnconnectionstatusfragment;

import android.os.Bundle;
import android.widget.Toast;

import app.device.BuildConfigHelper;
import storage.AppFeaturePermissionManager;
import app.storage.S3Transfers;
import app.storage.S3UploadTask;
import app.time.LogFileUtil;
import activation.DeviceActivationManager;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSLogSender implements AppFeaturePermissionManager {

    private static final Logger logger = LoggerFactory.getLogger(AWSLogSender.class);

    /**
     * AWS S3 bucket name used for log uploads; null when AWS uploads are not enabled.
     */
    private static String bucketName;

    /**
     * Cleared to false by the complete and failed handlers.
     */
    private boolean transferPending = false;

    /**
     * Maps the status strings complete, in_progress and failed to localized toast text; left empty
     * when AWS uploads are disabled.
     */
    private HashMap<String, String> statusMessages;

    static {
        // Runs once when the class loads, so the bucket name reflects the debug flag at that
        // moment and is not rechecked later.
        if (isAwsEnabled()) {
            bucketName = "android-app-data";
        } else {
            bucketName = null;
        }
    }

    /**
     * Status text is loaded once here, through the application context, so later toasts reuse the
     * strings resolved at construction.
     */
    public AWSLogSender() {
        loadStatusMessages();
    }

    /**
     * Builds the toast text as the status's mapped text, then ", " and the extra message when one
     * is given; for example, status failed with message "Log file not found" shows the failed text
     * followed by ", Log file not found". An empty or null message adds nothing.
     */
    private void showStatusToast(String awsTransferStatusString, String message)
    {
        if (!isAwsEnabled()) {
            return;
        }
        String statusMessage = getStatusMessage(awsTransferStatusString);
        if (statusMessage != null) {
            StringBuilder s = new StringBuilder(statusMessage);
            if ((message != null) && !message.equals("")) {
                s.append(String.format(", %s", message));
            }
            Toast.makeText(SavvyConnectApplication.getAppContext(), s.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void loadStatusMessages() {
        statusMessages = new HashMap<>();

        if (!isAwsEnabled()) {
            return;
        }

        statusMessages.put(
                "complete",
                SavvyConnectApplication.getAppContext().getString(R.string.aws_transfer_complete)
        );

        statusMessages.put(
                "in_progress",
                SavvyConnectApplication.getAppContext().getString(R.string.aws_transfer_in_progress)
        );

        statusMessages.put(
                "failed",
                SavvyConnectApplication.getAppContext().getString(R.string.aws_transfer_failed)
        );

    }

    /**
     * Returns null when AWS is disabled; otherwise returns the mapped text, or an empty string for
     * an unmapped status, so callers in debug builds always get a non-null string.
     */
    private String getStatusMessage(String awsTransferStatusString) {

        if (!isAwsEnabled()) { return null; }

        String statusMessage = "";

        try {
            String statusMessageFromTable = statusMessages.get(awsTransferStatusString);
            if (statusMessageFromTable != null) {
                statusMessage = statusMessageFromTable;
            }
        } catch (Exception e) {
            return(statusMessage);
        }
        return(statusMessage);

    }

    /**
     * In-progress reports only pass the AWS check; they show no toast and leave transferPending as
     * it is.
     */
    private void onTransferInProgress(String awsTransferStatusString, String message) {

        if (!isAwsEnabled()) { return; }

    }

    private void onTransferComplete(String awsTransferStatusString, String message) {

        if (!isAwsEnabled()) { return; }

        transferPending = false;
        showStatusToast(awsTransferStatusString, message);
    }

    private void onTransferFailed(String awsTransferStatusString, String message) {
        if (!isAwsEnabled()) { return; }

        transferPending = false;
        showStatusToast(awsTransferStatusString, message);
    }

    /**
     * Dispatches on the status string. complete and failed end in a toast, while in_progress and
     * percent_complete_update change nothing the user sees. Any other value is logged as an error.
     */
    @Override
    public void updateAwsTransferStatus(String awsTransferStatusString, String message) {
        if (!isAwsEnabled()) { return; }

        logger.info(String.format("updateAwsTransferStatus received awsTransferStatusString '%s', message '%s'", awsTransferStatusString, message));

        switch (awsTransferStatusString) {
            case "complete":
                onTransferComplete(awsTransferStatusString, message);
                break;

            case "in_progress":
                onTransferInProgress(awsTransferStatusString, message);
                break;

            case "failed":
                onTransferFailed(awsTransferStatusString, message);
                break;

            case "percent_complete_update":
                // the percentage is only parsed to validate it
                try {
                    Integer.parseInt(message);
                } catch (Exception e) {
                    logger.error(String.format("updateAwsTransferStatus exception updating send log progress bar: '%s'", e.getLocalizedMessage()));
                }

                break;

            default:
                logger.error(String.format("updateAwsTransferStatus received unknown transfer status '%s'", awsTransferStatusString));
                break;
        }
        logger.info(String.format("updateAwsTransferStatus DONE"));

    }

    /**
     * Logs before the AWS check, so the call is recorded even in builds where nothing is uploaded.
     */
    public void sendLogToAWS() {

        logger.info("sendLogToAWS");
        if (!isAwsEnabled()) { return; }

        //creates bundle to store current arguments
        Bundle args = new Bundle();

        ArrayList<String> localSourceFullPathNames;
        localSourceFullPathNames = LogFileUtil.getRolledLogFiles();
        // With no rolled log list there is nothing to upload, so the failure toast is shown and no
        // task is started.
        if (localSourceFullPathNames == null)
        {
            onTransferFailed("failed", "Log file not found");
            return;
        }

        // Both ids fall back to the localized unknown text, so a failed lookup does not stop the
        // upload; the remote object name is built from them.
        String deviceIdString = SavvyConnectApplication.getAppContext().getString(R.string.unknown);
        try {
            deviceIdString = DeviceActivationManager.getDeviceID();
        } catch (Exception e) {
            logger.info("Unable to obtain deviceId from shared preferences, using default");
        }

        Integer memberId = 0;

        try {
            memberId = DeviceActivationManager.getInstance().getDeviceActivateResponse().getMemberId();
        } catch (Exception e) {
            logger.info("Unable to obtain memberId from shared preferences, using default");
        }

        // A member id of zero counts as missing; for example, 4711 gives "4711" and 0 gives the
        // unknown text.
        String memberIdString = (memberId != 0)
                ? Integer.toString(memberId)
                : SavvyConnectApplication.getAppContext().getString(R.string.unknown);

        String AWSRemoteObjectName =
                S3Transfers.buildLogFileName(memberIdString, deviceIdString);

        String operation = "upload";

        // The bundle carries the operation, the local paths, the bucket and the remote name under
        // fixed keys, as the task's single argument.
        args.putString("operation", operation);
        args.putStringArrayList("local_file_name", localSourceFullPathNames);
        args.putString("bucket_name", bucketName);
        args.putString("aws_file_name", AWSRemoteObjectName);

        logger.debug("sendLogToAWS creating an AwsTransferAsyncTask");
        S3UploadTask asyncTask = new S3UploadTask(
                this);

        logger.info(String.format("sendLogToAWS starting AwsTransferAsyncTask, operation '%s', local file '%s', aws file '%s'",
                operation,
                localSourceFullPathNames,
                AWSRemoteObjectName));

        // runs the upload task with the bundle
        asyncTask.execute(args);

    }

    /**
     * Ties every AWS feature in this class to the debug flag from BuildConfigHelper.
     */
    public static boolean isAwsEnabled() {
        return BuildConfigHelper.getInstance().isDebug();
    }
}
