/*
 * Drives the in-app update user interface of MainActivity. A toggle stores the user's choice in
 * preferences and registers or unregisters this controller with the InAppUpdateManager singleton,
 * while Snackbars react to each update callback. The host calls onCreateView first, since the
 * toggle handling reads the stored root view, then onResume to request a check, onActivityResult
 * to forward a result code, and onDestroy to unregister. Each callback records an UpdateState,
 * which onResume consults before requesting another check.
 */
package app.inappupdate;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.model.ActivityResult;
import com.dalvador.client.R;
import com.dalvador.client.ui.MainActivity;

import java.util.Locale;

import app.time.PreferenceUtil;
import app.time.ToastUtil;

import app.environment.ExecutionEnvironments;

import app.device.BuildConfigHelper;
import app.device.PreferenceKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InAppUpdateController implements InAppUpdateListener {

    private static final Logger logger = LoggerFactory.getLogger(InAppUpdateController.class);
    private final MainActivity activity;
    /**
     * Read only by isUpdateInProgress; written by onResume and by each listener callback.
     */
    private UpdateState updateState = UpdateState.NOT_STARTED; // initial state: update not yet triggered
    /**
     * Assigned in onCreateView, the same place the toggle listener is first attached, so
     * updateToggleButton only runs after it is set.
     */
    private View rootView;
    /**
     * Kept as a single instance so updateToggleButton can detach and reattach the very same
     * listener around setChecked.
     */
    private final CompoundButton.OnCheckedChangeListener toggleListener = this::onToggleChanged;

    public InAppUpdateController(MainActivity activity) {
        this.activity = activity;
    }

    private void saveToggleStatus(boolean isEnabled) {
        logger.info(String.format(Locale.US, "saveToggleButtonStatus saving new status '%s' of in-app update to shared preferences", isEnabled ? "enable" : "disable"));
        // Stored under IN_APP_UPDATE, the key isInAppUpdateEnabled reads back with a default of
        // false.
        PreferenceUtil.setBoolean(activity.getApplicationContext(), PreferenceKey.IN_APP_UPDATE, isEnabled);
    }

    private void updateToggleButton() {
        logger.info("updateToggleButton START");
        ToggleButton updateToggleButton = rootView.findViewById(R.id.in_app_update_toggle);
        // Detaching first stops setChecked from firing onToggleChanged again, which would repeat
        // the toast, the registration change and the save.
        updateToggleButton.setOnCheckedChangeListener(null);
        // The checked state comes from preferences rather than from the click, so the button
        // always mirrors what was saved.
        updateToggleButton.setChecked(isInAppUpdateEnabled());
        updateToggleButton.setOnCheckedChangeListener(toggleListener);
        logger.info("updateToggleButton END");
    }

    private void announceToggleState(boolean isChecked) {
        int enableStringRes = isChecked ? R.string.in_app_update_check_enabled : R.string.in_app_update_check_disabled;

        StringBuilder message = new StringBuilder(activity.getString(enableStringRes));

       // Looked up through the activity rather than rootView; when the view is absent no toast
       // appears, but the toggle change still takes effect.
       View anchorView = activity.findViewById(R.id.in_app_update_root_view);

        if( anchorView != null){
            ToastUtil.showToastNearView(anchorView, message.toString());
        }
    }

    private boolean isInAppUpdateEnabled() {
        logger.info("isInAppUpdateEnabled START");
        // Defaults to false, so the toggle reads as off until the user has turned it on once.
        boolean isEnabled = PreferenceUtil.getBoolean(activity.getApplicationContext(), PreferenceKey.IN_APP_UPDATE, false);
        logger.info(String.format("isInAppUpdateEnabled DONE, returning result %b", isEnabled));
        return isEnabled;
    }

    private boolean isInAppUpdateFeatureEnabled() {

        logger.info("isInAppUpdateToggleFeatureEnabled START");
        // This build-wide flag is separate from the user's toggle: it decides whether the toggle
        // is shown at all, and it gates checks in non-release builds.
        boolean isInAppUpdateEnabled = ExecutionEnvironments.isInAppUpdateEnabled();
        logger.info(String.format("isInAppUpdateFeatureEnabled Done, returning result %b", isInAppUpdateEnabled));
        return isInAppUpdateEnabled;
    }

    private boolean isUpdateInProgress() {
        logger.info(String.format(Locale.US, "isUpdateInProgress START, current state= %s", updateState.name()));
        boolean isUpdateInProgress;
        // Only NOT_STARTED and NO_UPDATE fall to the default and give false. Every other state,
        // including CANCELED, FAILED and INSTALLED, counts as in progress, so onResume requests no
        // new check after them.
        switch (updateState) {
            case DOWNLOADING:
            case DOWNLOADED:
            case INSTALLING:
            case INSTALLED:
            case CANCELED:
            case FAILED:
            case REQUESTING_UPDATE:
                isUpdateInProgress = true;
                break;
            case UPDATE_AVAILABLE:
            case FLOW_STARTED:
                isUpdateInProgress = true;
                break;
            default:
                isUpdateInProgress = false;
                break;
        }
        logger.info(String.format(Locale.US, "isUpdateInProgress returning %b", isUpdateInProgress));
        return isUpdateInProgress;
    }

    /**
     * Handles the On/Off state of the in-app Update `Toggle`
     *
     * @param compoundButton the toggle button whose state changed
     * @param checked  new checked state of the toggle
     */
    private void onToggleChanged(CompoundButton compoundButton, boolean checked) {
        logger.info("toggleButtonChangeListener START");

        announceToggleState(checked);

        // Turning the toggle on registers this controller so update callbacks reach it; turning it
        // off removes it.
        if (checked) {
            logger.info("toggleButtonChangeListener sees user has enabled In-App Update, register for in-app events");
            InAppUpdateManager.getInstance().registerListener(this);
        } else {
            logger.info("toggleButtonChangeListener sees user has disabled In-App Update, unregister from in-app events");
            InAppUpdateManager.getInstance().unregisterListener(this);
        }

        // Saved before updateToggleButton, which rereads the preference; in the reverse order the
        // button would snap back to the old value.
        saveToggleStatus(checked);
        updateToggleButton();

        logger.info("toggleButtonChangeListener END");
    }

    /**
     * Callback function executed by the `DownloadButton` click.
     * It starts the update flow.
     *
     * @param view clicked view
     */
    private void onFlexibleDownloadClicked(View view) {
        logger.info("onFlexibleUpdateAvailable sees user choose to download update, starting flexible update flow");
        // No state is set here; the callbacks that follow the flow set it.
        InAppUpdateManager.getInstance().startUpdateFlow(activity);
    }


    /**
     * Callback function executed by the TryAgain Button at the `UpdateCancelled` state.
     * It checks for the update again.
     *
     * @param view clicked button's view
     */
    private void onCancelRetryClicked(View view) {
        logger.info("onUpdateCancelled sees user choose to download update, starting flexible update flow");
        // The true flag is also passed by onErrorRetryClicked and by the immediate-update branches
        // of onUpdateCancelled and onUpdateError, while onResume passes false.
        InAppUpdateManager.getInstance().checkUpdate(activity, true);
    }


    /**
     * Callback function executed by the Install Button at the `UpdateDownloaded` state.
     * It starts the install flow.
     *
     * @param view clicked button's view
     */
    private static void onInstallClicked(InAppUpdateManager appUpdateManager, View view) {
        // Static, and given the manager captured in onUpdateDownloaded, so the click installs
        // through that same instance.
        logger.info("onUpdateDownloaded sees user choose to install the update, starting install flow");
        appUpdateManager.startInstall();
    }


    /**
     * Callback function executed by the TryAgain Button at the `UpdateError` state.
     * It checks for the update again.
     *
     * @param view clicked button's view
     */
    private void onErrorRetryClicked(View view) {
        logger.info("onUpdateError sees user choose to download update, starting flexible update flow");
        InAppUpdateManager.getInstance().checkUpdate(activity, true);
    }


    /**
     * Callback function executed by the Restart Button at the `UpdateInstalled` state.
     * It recreates the activity.
     *
     * @param view clicked button's view
     */
    private void onRestartClicked(View view) {
        logger.info("onUpdateErrorOrCancelled sees user choose to download update, starting flexible update flow");
        activity.recreate();
    }


    /**
     * Must run before any toggle interaction, because it stores rootView and attaches
     * toggleListener. When the feature flag is off, the toggle's container is hidden and no
     * listener is attached, so onToggleChanged never runs.
     */
    public void onCreateView(View rootView) {
        logger.info("onCreateView START");
        this.rootView = rootView;

        // Found through rootView here, while announceToggleState looks up the same id through the
        // activity.
        View inAppUpdateToggleRootView = rootView.findViewById(R.id.in_app_update_root_view);

        if (isInAppUpdateFeatureEnabled()) {
            logger.info("onCreateView sees InApp Update feature is enabled, showing In-App Update toggle view");
            inAppUpdateToggleRootView.setVisibility(View.VISIBLE);
            ToggleButton updateToggleButton = inAppUpdateToggleRootView.findViewById(R.id.in_app_update_toggle);
            updateToggleButton.setOnCheckedChangeListener(toggleListener);
            // Sets the checked state from preferences without triggering onToggleChanged, because
            // that method detaches the listener around setChecked.
            updateToggleButton();
        } else {
            logger.info("onCreateView sees InApp Update feature is not enabled, hiding In-App Update toggle view");
            inAppUpdateToggleRootView.setVisibility(View.GONE);
        }
        logger.info("onCreateView END");
    }


    /**
     * Runs whatever the toggle state, so it also removes a registration that onResume made in a
     * release build while the toggle was off.
     */
    public void onDestroy() {
        logger.info("onDestroy START");
        InAppUpdateManager.getInstance().unregisterListener(this);
        logger.info("onDestroy DONE");
    }


    public void onResume() {
        // Non-release builds only check when the feature and the toggle are enabled
        boolean isNonReleaseBuild = !BuildConfigHelper.getInstance().isReleaseBuild();

        // Release builds skip both checks below and go straight to the in-progress test.
        boolean canCheckForUpdate = true;

        // For example, a debug build with the feature on but the toggle off sets canCheckForUpdate
        // to false and requests nothing.
        if (isNonReleaseBuild) {
            if (!isInAppUpdateFeatureEnabled()) {
                logger.info("onResume sees in-app update feature is not enabled");
                canCheckForUpdate = false;
            }
            else if (!isInAppUpdateEnabled()) {
                logger.info("onResume sees in-app update toggle is off");
                canCheckForUpdate = false;
            }
        }

        if (canCheckForUpdate) {
            // A state left by an earlier check, such as DOWNLOADING, blocks a second request,
            // whereas NOT_STARTED and NO_UPDATE let it through.
            if (isUpdateInProgress()) {
                logger.info("onResume sees in-app update is already in progress");
            } else {
                logger.info("onResume sees in-app update is NOT in progress, checking for the in-app update");
                // Registered here too, so the outcome of this check reaches this controller.
                InAppUpdateManager.getInstance().registerListener(this);
                InAppUpdateManager.getInstance().checkUpdate(activity, false);
                // Marks the request so the next onResume does not repeat it; a later callback
                // replaces this with the outcome.
                updateState = UpdateState.REQUESTING_UPDATE;
            }
        }
    }


    @Override
    public void onUpdateDownloaded() {
        logger.info("onUpdateDownloaded START");
        updateState = UpdateState.DOWNLOADED;
        InAppUpdateManager appUpdateManager = InAppUpdateManager.getInstance();
        // Immediate updates install without asking and flexible ones wait for the Install action.
        // If the manager reports neither as available, only the state changes.
        if (appUpdateManager.isImmediateUpdateAvailable()) {
            logger.info("onUpdateDownloaded sees immediate update downloaded, starting install flow");
            appUpdateManager.startInstall();
        } else if (appUpdateManager.isFlexibleUpdateAvailable()) {
            logger.info("onUpdateDownloaded sees flexible update downloaded, showing the snack bar with install button");
            // LENGTH_INDEFINITE keeps the bar on screen until the user acts on it or it is
            // dismissed.
            Snackbar.make(activity.findViewById(R.id.drawer_layout), R.string.in_app_update_message_install, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.in_app_update_action_install, view -> onInstallClicked(appUpdateManager, view))
                    .show();
        }
        logger.info("onUpdateDownloaded DONE");
    }


    @Override
    public void onImmediateUpdateAvailable() {
        logger.info("onImmediateUpdateAvailable START, starting immediate update flow");
        // An immediate update starts the flow at once, whereas onFlexibleUpdateAvailable waits for
        // the user to tap Download.
        updateState = UpdateState.UPDATE_AVAILABLE;
        InAppUpdateManager.getInstance().startUpdateFlow(activity);
        logger.info("onImmediateUpdateAvailable DONE");
    }


    @Override
    public void onUpdateCancelled() {
        logger.info("onUpdateCancelled START");
        updateState = UpdateState.CANCELED;
        // An immediate update is checked again at once with true. A flexible one waits for the
        // Retry action, which makes the same call.
        if (InAppUpdateManager.getInstance().isImmediateUpdateAvailable()) {
            logger.info("onUpdateCancelled sees immediate update available, resuming update flow");
            InAppUpdateManager.getInstance().checkUpdate(activity, true);
        } else {
            logger.info("onUpdateCancelled sees flexible update available, showing snack bar with retry button");
            Snackbar.make(activity.findViewById(R.id.drawer_layout), R.string.in_app_update_message_retry, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.in_app_update_action_retry, this::onCancelRetryClicked)
                    .show();
        }
        logger.info("onUpdateCancelled DONE");
    }


    @Override
    public void onUpdateDownloading() {
        logger.info("onUpdateDownloading START, showing snack bar with loader");
        updateState = UpdateState.DOWNLOADING;
        Snackbar snackBar = Snackbar.make(activity.findViewById(R.id.drawer_layout), R.string.in_app_update_message_downloading, Snackbar.LENGTH_INDEFINITE);
        // The progress bar goes into the parent of the snackbar_text view so it sits in the same
        // row as the message.
        ViewGroup contentView = (ViewGroup) snackBar.getView().findViewById(R.id.snackbar_text).getParent();
        ProgressBar progressBar;
        // The four-argument ProgressBar constructor that takes a style resource exists from API
        // 21; older devices get the default style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            progressBar = new ProgressBar(activity.getApplicationContext(), null, 0, R.style.CircularProgressBarSmall);
        else
            progressBar = new ProgressBar(activity.getApplicationContext());

        // Wrap width keeps the spinner to its own size, while full height matches the row it
        // joins.
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // setForegroundGravity is only called from API 23; on older devices the spinner is added
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            progressBar.setForegroundGravity(Gravity.CENTER_VERTICAL);
        contentView.addView(progressBar);
        snackBar.show();
        logger.info("onUpdateDownloading DONE");
    }


    @Override
    public void onUpdateInstalled() {
        logger.info("onUpdateInstalled START");
        updateState = UpdateState.INSTALLED;
        // The Restart action leads to onRestartClicked, which recreates the activity.
        Snackbar.make(activity.findViewById(R.id.drawer_layout), R.string.in_app_update_message_installed, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.in_app_update_action_restart, this::onRestartClicked)
                .show();
        logger.info("onUpdateInstalled DONE");
    }


    @Override
    public void onUpdateError() {
        logger.info("onUpdateError START");
        updateState = UpdateState.FAILED;
        // Same split as onUpdateCancelled, except that the Retry action goes to
        // onErrorRetryClicked.
        if (InAppUpdateManager.getInstance().isImmediateUpdateAvailable()) {
            logger.info("onUpdateError sees immediate update available, resuming update flow");
            InAppUpdateManager.getInstance().checkUpdate(activity, true);
        } else {
            logger.info("onUpdateError sees flexible update available, showing snack bar with retry button");
            Snackbar.make(activity.findViewById(R.id.drawer_layout), R.string.in_app_update_message_retry, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.in_app_update_action_retry, this::onErrorRetryClicked)
                    .show();
        }
        logger.info("onUpdateError DONE");
    }


    @Override
    public void onUpdateNotAvailable() {
        logger.info("onUpdateNotAvailable");
        // NO_UPDATE is one of the two states that isUpdateInProgress treats as idle, so the next
        // onResume checks again.
        updateState = UpdateState.NO_UPDATE;
    }


    @Override
    public void onFlexibleUpdateAvailable() {
        logger.info("onFlexibleUpdateAvailable START, showing flexible update dialog to user");
        updateState = UpdateState.UPDATE_AVAILABLE;
        // The Download action calls onFlexibleDownloadClicked, which starts the update flow.
        Snackbar.make(activity.findViewById(R.id.drawer_layout), R.string.in_app_update_message_download, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.in_app_update_action_download, this::onFlexibleDownloadClicked)
                .show();
        logger.info("onFlexibleUpdateAvailable DONE");
    }


    @Override
    public void onUpdateInstalling() {
        logger.info("onUpdateInstalling START");
        updateState = UpdateState.INSTALLING;

        // Built the same way as the downloading Snackbar, but with the installing message.
        Snackbar snackBar = Snackbar.make(activity.findViewById(R.id.drawer_layout), R.string.in_app_update_message_installing, Snackbar.LENGTH_INDEFINITE);
        ViewGroup contentView = (ViewGroup) snackBar.getView().findViewById(R.id.snackbar_text).getParent();
        ProgressBar progressBar;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            progressBar = new ProgressBar(activity.getApplicationContext(), null, 0, R.style.CircularProgressBarSmall);
        else
            progressBar = new ProgressBar(activity.getApplicationContext());

        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            progressBar.setForegroundGravity(Gravity.CENTER_VERTICAL);
        contentView.addView(progressBar);
        snackBar.show();
        logger.info("onUpdateInstalling DONE");
    }

    /**
     * Processes the result of the in-app update flow.
     *
     * @param resultCode result of the activity for result
     */
    public void onActivityResult(int resultCode) {
        logger.info("onActivityResult START");

        // Results are not acted on here but forwarded to the manager's notify methods; for example
        // RESULT_CANCELED leads to notifyUpdateCancelled. Any code other than the three handled
        // ones is logged and dropped.
        if (resultCode == Activity.RESULT_OK) {
            logger.info("onActivityResult sees user agreed to download update, notifying listeners");
            InAppUpdateManager.getInstance().notifyUpdateDownloading();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            logger.info("onActivityResult sees user denied to download update, notifying listeners");
            InAppUpdateManager.getInstance().notifyUpdateCancelled();
        } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
            logger.info("onActivityResult sees update is failed, notifying listeners");
            InAppUpdateManager.getInstance().notifyUpdateFailed();
        } else {
            logger.info("onActivityResult result code not handled, ignoring the result");
        }

        logger.info("onActivityResult DONE");
    }
}
