/*
 * Prompts the user to install a certificate, and opens the system settings only after that
 * certificate exists on the device. Pressing the sure button logs an opt-in event. It then starts
 * a CertDownloadTask and shows a progress dialog, unless the certificate is already on the device.
 * The task's download state is observed, and either a failure dialog or the settings hand-off
 * follows. The hand-off first restarts a CertFinderTask on the shared executor, with this fragment
 * as its CertInstallerListener, and then launches settings. onInstallFinished reports an opt-in to
 * the activity on the UI thread, while the no-thanks button reports an opt-out.
 */
package com.dalvador.client.ui.fragment.permissionrequest;

import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.Observer;

import cert.install.CertDownloadState;
import cert.install.CertDownloadTask;
import cert.install.CertFinderTask;
import certinstall.CertInstallState;
import cert.install.CertInstallerListener;
import cert.install.CertUtils;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.SimpleDialogFragment;
import com.dalvador.client.ui.fragment.SimpleDialogFragmentResult;

import app.device.SettingsLauncher;
import app.interaction.InteractionEvent;
import app.vpn.VpnConfigService;

import executor.AppExecutors;

import permission.PermissionOptListener;
import permission.InstallCertPermissionRequest;

import permission.BackgroundTask;

import restriction.RestrictedPermissionFragment;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestrictedPermissionFragment(permissionRequest = InstallCertPermissionRequest.class)
public class InstallCertificateFragment extends AbstractPermissionRequestFragment implements CertInstallerListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstallCertificateFragment.class);

    /**
     * Static, so one finder task is shared by every instance of this fragment, and a new instance
     * can cancel a task that an earlier instance started.
     */
    private static Future<?> certFinderTask;

    //////////////////////////
    // Certificate installer
    //////////////////////////
    private CertDownloadTask certDownloadTask = null;

    /**
     * Kept in a field so that the same observer can be registered on the task's download state and
     * also called directly when the certificate is already present.
     */
    Observer<CertDownloadState> certDownloadStateObserver = this::onCertDownloadStateChanged;

    /**
     * Held so that the progress dialog can be dismissed when the download fails or completes.
     */
    private SimpleDialogFragment certDownloadDialog = null;
    /**
     * Held so that the OK result handler can dismiss this dialog and clear the reference.
     */
    SimpleDialogFragment certDownloadFailedDialog = null;

    /***************************
     * Permission request overrides
     ******************************/

    @Override
    protected Integer getRequestCode() {
        // This code identifies the request to onOptChanged, for both the opt-in and the opt-out
        // report.
        return 11;
    }

    @Override
    protected String[] getPermissions() {
        // No runtime permissions are listed, because the grant is made by the user in the settings
        // screen.
        return new String[0];
    }

    @Override
    protected FeaturePermissionEnum getFeaturePermission() {
        return FeaturePermissionEnum.INSTALL_CERT;
    }

    @Override
    protected CharSequence getContentText() {
        return getString(R.string.permission_content_install_certificate);
    }

    /**
     * The brand is tested before the SDK level. A Samsung device gets the Samsung steps at any SDK
     * level. Any other device gets the first Pixel text below Android S and the second Pixel text
     * from S onward.
     */
    @Override
    protected CharSequence getCallToActionText() {
        LOGGER.info("getCallToActionPhrase START");
        int strId;
        if("samsung".equals(Build.BRAND)){
            strId = R.string.permission_steps_install_certificate_samsung;
        }
        else {
            strId = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                    ? R.string.permission_steps_install_certificate_pixel
                    : R.string.permission_steps_install_certificate_pixel_post_android_11;
        }
        // The device-specific steps come first and the shared call-to-action follows; the joined
        // text is formatted in one pass.
        Spanned formatted = formatContent(getString(strId).concat(getString(R.string.permission_call_to_action_install_certificate)));
        LOGGER.info(String.format("getCallToActionPhrase DONE, returning '%s'", formatted));
        return formatted;
    }

    @Override
    protected CharSequence getSettingsCallToAction() {
        return null;
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.install_certificate_fragment_title);

    }

    @Override
    protected String getSureButtonText() {
        return getString(R.string.launch_settings);
    }

    @Override
    protected String getNoThanksButtonText() {
        return null;
    }

    /**
     * Uses the same brand-then-SDK selection as getCallToActionText, so the animation shown
     * matches the steps text.
     */
    @Override
    protected int getDeniedAnimationRes() {
        int resId;
        if("samsung".equals(Build.BRAND)){
            resId = R.drawable.cert_install_samsung_animation;
        }
        else {
            resId = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                    ? R.drawable.cert_install_pixel_animation
                    : R.drawable.cert_install_pixel_android_12_plus_animation;
        }
        return resId;
    }

    @Override
    protected int getGrantedAnimationRes() {
        return 0;
    }

    @Override
    protected InteractionEvent getExitedEvent() {
        return null;
    }

    @Override
    protected InteractionEvent getOptedInEvent() {
        return InteractionEvent.USER_OPTED_IN_TO_CERT_INSTALL_VIA_SETTINGS;
    }

    @Override
    protected InteractionEvent getOptInEvent() {
        return InteractionEvent.CERT_INSTALL_VIA_SETTINGS_SUCCESSFUL;
    }

    @Override
    protected InteractionEvent getOptOutEvent() {
        return InteractionEvent.CERT_INSTALL_VIA_SETTINGS_FAILED;
    }

    @Override
    protected InteractionEvent getOptedOutEvent() {
        return InteractionEvent.USER_OPTED_OUT_OF_CERT_INSTALL_VIA_SETTINGS;
    }

    @Override
    protected InteractionEvent getSawEvent() {
        return InteractionEvent.USER_SAW_CERT_INSTALL_FRAGMENT;
    }

    /**
     * Both lookups are checked for null, so a layout without either button still loads. The sure
     * button's label is always replaced with the launch-settings text.
     */
    @Override
    protected void createButtonListeners(boolean shouldShowSettings) {
        LOGGER.info("createButtonListeners BEGIN");

        Button sureButton = rootView.findViewById(R.id.sure_button_id);
        Button noThanksButton = rootView.findViewById(R.id.no_thanks_button_id);
        if (sureButton != null) {
            sureButton.setText(R.string.launch_settings);
            sureButton.setOnClickListener(this::onSureButtonClick);
        }

        if (noThanksButton != null) {
            noThanksButton.setOnClickListener(this::onNoThanksButtonClick);
        }

        LOGGER.info("createButtonListeners END");
    }

    @Override
    public boolean isBackPressEnabled() {
        return false;
    }

    /***************************
     * UI controls
     ******************************/

    private void onSureButtonClick(View view) {
        // The settings screen is not opened here. It opens only once the download state reports
        // that the certificate is complete or already downloaded.
        startCertDownload();
    }

    /**
     * Logs the opted-out event if one is defined, then tells the activity that the user opted out
     * under this fragment's request code.
     */
    private void onNoThanksButtonClick(View view) {
        InteractionEvent event = getOptedOutEvent();
        if (event != null) {
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(event, "");
        }

        LOGGER.info("noThanksButton.onClick");
        getBaseActivity().onOptChanged(getRequestCode(), PermissionOptListener.OptType.OPT_OUT);
    }

    //////////////////////////
    // Asynchronous tasks
    //////////////////////////
    @Override
    public void onInstallProgress(CertInstallState installState) {
        // Progress updates are only logged and do not change the UI.
        LOGGER.info(String.format("updateProxyCertInstallState for state '%s'", installState));
    }

    @Override
    public void onInstallFinished(CertInstallState installState) {
        LOGGER.info(String.format("onProxyCertInstallComplete START for state '%s'", installState));
        // The opt-in report is posted to the UI thread because this callback may arrive on another
        // thread, such as the executor running the finder task.
        getBaseActivity().runOnUiThread(this::reportCertInstallOptIn);
        // The install state is only logged, so every state passed to this callback leads to an
        // opt-in report and regainForegroundControl.
        MainActivity.regainForegroundControl();
        LOGGER.info(String.format("onProxyCertInstallComplete DONE for state '%s'", installState));
    }

    private void reportCertInstallOptIn() {
        getBaseActivity().onOptChanged(getRequestCode(), PermissionOptListener.OptType.OPT_IN);
    }

    /**
     * Static, so it can be called without a fragment instance. The file to delete is looked up by
     * the certificate name held in the VPN config service.
     */
    public static void deleteDownloadedCert() {
        String certName = SavvyConnectApplication.getVpnConnectionConfigManager().getCertificateName();
        CertUtils.deleteDownloadedCert(certName);
    }

    ////////////////////////////////////
    // Certificate download dialogs
    ////////////////////////////////////
    private void initCertDownloadDialog() {
        LOGGER.info("initCertDownloadDialog START");
        // onCertDownloadDialogResult treats a POSITIVE result from this dialog as a request to
        // cancel the download, which matches the Cancel label given here.
        certDownloadDialog = SimpleDialogFragment.newInstance(
                1,
                getString(R.string.certificate_download),
                getString(R.string.certificate_download_in_progress),
                android.R.string.cancel,
                -1,
                -1,
                this::onCertDownloadDialogResult);
        // Uses the same "dialog" tag as the failure dialog.
        certDownloadDialog.show(getParentFragmentManager(), "dialog");
        LOGGER.info("initCertDownloadDialog DONE");
    }

    private void initCertDownloadFailedDialog() {
        LOGGER.info("initCertDownloadFailedDialog START");
        // Shown before the progress dialog is dismissed. Its OK result is handled by
        // onCertDownloadFailedDialogResult.
        certDownloadFailedDialog = SimpleDialogFragment.newInstance(
                1,
                getString(R.string.certificate_download),
                getString(R.string.certificate_download_failed_try_again_later),
                android.R.string.ok,
                -1,
                -1,
                this::onCertDownloadFailedDialogResult);
        certDownloadFailedDialog.show(getParentFragmentManager(), "dialog");
        LOGGER.info("initCertDownloadFailedDialog DONE");
    }

    private void onCertDownloadDialogResult(int requestCode, int resultCode, Bundle data) {
        LOGGER.info("initCertDownloadDialog.onSimpleDataFragmentResult START");
        if (SimpleDialogFragmentResult.POSITIVE.getValue() == resultCode) {
            LOGGER.info("initCertDownloadDialog.onSimpleDataFragmentResult cancelling async task");
            // certDownloadTask is assigned before this dialog is shown in startCertDownload, so it
            // is not null when this result arrives.
            certDownloadTask.cancel(true);
        }
        LOGGER.info("promptUserForResumeVPN.onSimpleDataFragmentResult END");
    }

    private void onCertDownloadFailedDialogResult(int requestCode, int resultCode, Bundle data) {
        LOGGER.info("initCertDownloadFailedDialog.onSimpleDataFragmentResult START");
        if (SimpleDialogFragmentResult.POSITIVE.getValue() == resultCode) {
            // Clearing the reference after dismissing keeps a stale dialog from being dismissed
            // again later.
            certDownloadFailedDialog.dismiss();
            certDownloadFailedDialog = null;
        }
        LOGGER.info("promptUserForResumeVPN.onSimpleDataFragmentResult END");
    }

    private void onCertDownloadStateChanged(CertDownloadState state) {
        LOGGER.info(String.format("certificateDownloadStateObserver received new state '%s'", state.getValue()));
        // Only three states are handled, and any other state is only logged. ALREADY_DOWNLOADED
        // and DOWNLOAD_COMPLETE share one path.
        switch (state) {
            case DOWNLOAD_FAILED:
                replaceCertDownloadDialogWithDownloadFailedDialog();
                break;
            case ALREADY_DOWNLOADED:
            case DOWNLOAD_COMPLETE:
                updateCertDownloadDialogForDownloadComplete();
                break;
        }
        LOGGER.info("certificateDownloadStateObserver DONE");
    }

    private void launchSettingsAndCertFinderTask() {
        LOGGER.info("launchSettingsAndCertFinderTask START");
        // The finder task is started before settings opens, so it is already running while the
        // user is in the settings screen.
        startOrRestartCertificateFinderTask();
        SettingsLauncher.launchSettings(getBaseActivity());
        LOGGER.info("launchSettingsAndCertFinderTask DONE");
    }

    /**
     * Synchronized so that two rapid clicks cannot both create a task. The opted-in event is
     * logged on every click, including clicks that start nothing because a download is still
     * running.
     */
    private synchronized void startCertDownload() {
        LOGGER.info("sureButton.onClick");
        InteractionEvent event = getOptedInEvent();
        if (event != null) {
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(event, "");    // report opted-in event
        }
        VpnConfigService configService = SavvyConnectApplication.getVpnConnectionConfigManager();
        String certName = configService.getCertificateName();

        // A new download starts only when there is no task yet, or the last one was cancelled or
        // has finished. A click while a task is running does nothing more.
        if (certDownloadTask == null || certDownloadTask.isCancelled() || certDownloadTask.getStatus() == BackgroundTask.Status.FINISHED) {
            if (!CertUtils.hasDownloadedCert(certName)) {
                // The task is assigned before the dialog is shown, which the dialog's cancel
                // handler depends on.
                certDownloadTask = CertDownloadTask.create(configService.getProxyCertRegex(), configService.getCertificateName(), configService.getProxyCertDownloadLink());
                initCertDownloadDialog();
                certDownloadTask.getDownloadState().removeObservers(this);
                // Registered with this fragment as lifecycle owner, so state changes are delivered
                // only while the fragment's lifecycle is active.
                certDownloadTask.getDownloadState().observe(this, certDownloadStateObserver);
            }
            else {
                // When the certificate is already on the device, the observer is called directly.
                // The progress dialog may be null on this path, which
                // updateCertDownloadDialogForDownloadComplete checks for.
                certDownloadStateObserver.onChanged(CertDownloadState.ALREADY_DOWNLOADED);
            }
        }
    }

    private void replaceCertDownloadDialogWithDownloadFailedDialog() {
        LOGGER.info("replaceCertDownloadDialogWithDownloadFailedDialog START");
        LOGGER.info("replaceCertDownloadDialogWithDownloadFailedDialog initializing cert download failed dialog");
        initCertDownloadFailedDialog();
        if (certDownloadDialog != null) {
            LOGGER.info("replaceCertDownloadDialogWithDownloadFailedDialog dismissing cert download dialog");
            certDownloadDialog.dismiss();
            certDownloadDialog = null;
        }
        LOGGER.info("replaceCertDownloadDialogWithDownloadFailedDialog DONE");
    }

    private void startOrRestartCertificateFinderTask() {
        LOGGER.info("startOrRestartCertificateFinderTask START");
        // A task that is still running is cancelled with interruption. A finished task is simply
        // replaced.
        if (certFinderTask != null && !certFinderTask.isDone()) {
            LOGGER.info("startOrRestartCertificateFinderTask cancelling stale task");
            certFinderTask.cancel(true);
        }
        LOGGER.info("startOrRestartCertificateFinderTask starting a fresh task");
        // The new Future overwrites the static reference, so only the latest task can be cancelled
        // by a later restart.
        certFinderTask = AppExecutors.getInstance().submit(new CertFinderTask(this));
        LOGGER.info("startOrRestartCertificateFinderTask DONE");
    }

    private void updateCertDownloadDialogForDownloadComplete() {
        LOGGER.info("updateCertDownloadDialogForDownloadComplete START");
        // The dialog is null when the certificate was already downloaded on the first click,
        // because no progress dialog was shown.
        if (certDownloadDialog != null) {
            certDownloadDialog.dismiss();
        }

        launchSettingsAndCertFinderTask();
        LOGGER.info("updateCertDownloadDialogForDownloadComplete DONE");
    }
}
