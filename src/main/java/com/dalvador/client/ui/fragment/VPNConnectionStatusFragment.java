/*
 * Runs the VPN connection screen as a state machine. The fragment observes the state held by
 * VPNConnectionStatusFragmentStateManager, and each state starts one step: fetching the connection
 * config, installing the proxy certificate, setting a screen lock, getting VPN permission, or
 * disabling another always-on VPN. Each step hands a result back to the manager through
 * sendStateTransitionBroadcast. VpnStatusReceiver updates, task progress callbacks and local UI
 * steps all pass through one observer, which redraws the images, buttons, status, reason and
 * details. Activity results arrive through three launchers and are routed into onActivityResult
 * with fixed request codes. Static fields hold a cert-install flag and a listener list that are
 * shared across instances.
 */
package com.dalvador.client.ui.fragment;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Observer;

import cert.install.CertInstallTask;
import cert.install.CertInstallerListener;
import certinstall.CertInstallState;

import app.device.BuildConfigHelper;
import app.device.RotatingSpinner;
import app.interaction.InteractionEvent;
import app.trust.ProxyCertTrustManager;
import app.vpn.VpnConnectionState;
import app.vpn.VpnStatusReceiver;
import app.vpn.AlwaysOnVpnDetectTask;
import app.vpn.AlwaysOnVpnListener;
import app.vpn.VpnConfigRequestTask;
import app.vpn.VpnConfigService;
import executor.AppExecutors;
import app.vpn.ConnectionTimeTracker;
import events.MainActivityState;
import restriction.RestrictedFragment;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.appfeaturepermissions.FeaturePermissions;
import com.dalvador.client.openvpn.core.ConnectionLevel;
import com.dalvador.client.openvpn.core.LuthNetworkService;
import com.dalvador.client.openvpn.core.StatusLog;
import com.dalvador.client.openvpn.core.VpnStateMessages;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.activationstep.ActivationStepStateChangeListener;
import com.dalvador.client.ui.fragment.activationstep.ActivationStepStateEnum;
import com.dalvador.client.ui.fragment.vpnconnectionstatusfragment.ExecutionEnvironmentManager;
import com.dalvador.client.ui.fragment.vpnconnectionstatusfragment.VPNConnectionStatusFragmentStateEnum;
import com.dalvador.client.ui.fragment.vpnconnectionstatusfragment.VPNConnectionStatusFragmentStateManager;
import com.dalvador.client.ui.fragment.vpnconnectionstatusfragment.VPNConnectionStatusFragmentStateResultEnum;
import com.dalvador.client.ui.mainactivity.coreappfeature.AbstractCoreAppFeature;
import com.dalvador.client.ui.mainactivity.coreappfeature.CoreAppFeatureManager;
import com.dalvador.client.ui.mainactivity.coreappfeature.CoreAppFeatureStartVPN;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries the VPN feature permission and a user-consent flag. The fragment passes itself as the
 * listener to the cert install task, the always-on VPN detect task and the config request task, so
 * their callbacks arrive in the interface methods below.
 */
@RestrictedFragment(isRequireUserConsent = true, requiredFeaturePermission = FeaturePermissionEnum.VPN)
public class VPNConnectionStatusFragment extends BaseFragment implements CertInstallerListener, AlwaysOnVpnListener, ActivationStepStateChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(VPNConnectionStatusFragment.class);

    /**
     * Maps each activation step state to its status string resource. onStepStateChange uses it to
     * build the reason text. initErrorMessages turns the same localized strings into lookup keys,
     * so a step's reason can be swapped for a longer message on screen.
     */
    private static final Map<ActivationStepStateEnum, Integer> stateStringIds = new HashMap<>();

    static {
        stateStringIds.put(ActivationStepStateEnum.STARTING, R.string.vpn_connection_config_update_state_starting);
        stateStringIds.put(ActivationStepStateEnum.IN_PROGRESS, R.string.vpn_connection_config_update_state_in_progress);
        stateStringIds.put(ActivationStepStateEnum.COMPLETE, R.string.vpn_connection_config_update_state_complete);
        stateStringIds.put(ActivationStepStateEnum.FAILED, R.string.vpn_connection_config_update_state_failed);
        stateStringIds.put(ActivationStepStateEnum.CANCELLED_BY_USER, R.string.vpn_connection_config_update_state_cancelled_by_user);
    }

    /**
     * Static, so one cert-install flag is shared by every instance. It is set in
     * requestCertInstall and cleared by a cert result (code 10) or in onDetach. While it is true,
     * a screen-lock result (code 2) counts as RESULT_GOT_SCREEN_LOCK.
     */
    private static boolean proxyCertInstallInProgress = false;
    /**
     * External listeners that receive forwarded cert progress and completion. The list is
     * synchronized, but compound actions and loops still lock it explicitly.
     */
    private static final List<CertInstallerListener> certificateInstallerListeners = Collections.synchronizedList(new ArrayList<>());

    private View rootView;
    private VPNConnectionStatusFragmentStateManager fragmentStateManager;
    private ExecutionEnvironmentManager executionEnvironmentManager;
    private RotatingSpinner loadingImageAnimator;

    /**
     * Kept so that onDetach can cancel a running config request. Each call to
     * startVpnConnectionConfigUpdate replaces it.
     */
    private VpnConfigRequestTask vpnConfigUpdateTask;
    private CertInstallTask certInstallerTask;
    /**
     * Handle to the latest always-on VPN detect task. Only one is tracked, and a new one replaces
     * the old.
     */
    private Future<?> vpnDetectFuture;
    private VpnStateMessages vpnStatusTextProvider;

    /**
     * Last level seen by the connection observer. It starts as null, so the first update has no
     * previous level.
     */
    private ConnectionLevel currentLevel = null;
    /**
     * Set when the state machine enters STATE_STARTING. Cleared by the first update whose level is
     * not LEVEL_NOTCONNECTED. While set, the start button stays hidden.
     */
    private boolean vpnStarting = false;
    /**
     * Stops the spinner being started again on every loading update. onResume resets it so the
     * spinner can restart after the fragment comes back.
     */
    private boolean loadingAnimationStarted = false;
    /**
     * Time the VPN permission dialog was requested, used to spot an instant rejection. It stays -1
     * until requestVpnPermission runs. With -1 the elapsed time is huge, so the quick-reject
     * branch cannot be taken.
     */
    private long vpnPermissionRequestTime = -1;

    /**
     * Activity-result launchers must be registered before the fragment is created, so all three
     * are field initializers. Each callback forwards to onActivityResult with a fixed request
     * code.
     */
    private final ActivityResultLauncher<Intent> vpnPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), res -> onVpnPermissionResult(res)
            );


    /**
     * Handed to CertInstallTask, so the system install screen reports back through
     * onCertInstallResult as request code 10.
     */
    private final ActivityResultLauncher<Intent> certInstallLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> onCertInstallResult(res)
            );


    /**
     * Used by requestScreenLock. Its result returns as request code 2.
     */
    private final ActivityResultLauncher<Intent> screenLockLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), res -> onScreenLockResult(res)
            );


    /**
     * Held in a field so the same instance can be removed in onDestroyView. Several methods also
     * call it directly to redraw the screen with a built state.
     */
    private final Observer<VpnConnectionState> vpnConnectionStateObserver = state -> onVpnConnectionStateChanged(state);
    /**
     * Maps status reason strings to user-facing messages. It stays null until onCreate fills it,
     * and lookupErrorMessage returns "" when it cannot be read.
     */
    private HashMap<String, String> errorMessages = null;
    /**
     * Registered with the fragment as owner in observeFragmentState. Each state it receives runs
     * the matching step in onFragmentStateChanged.
     */
    private final Observer<VPNConnectionStatusFragmentStateEnum> fragmentStateObserver = state -> onFragmentStateChanged(state);

    /**
     * Used after the user agrees to leave for VPN settings. The detect task gets this fragment as
     * its AlwaysOnVpnListener, so onAlwaysOnVpnDisabled is where the flow resumes.
     */
    private void restartAlwaysOnVpnDetectTask() {
        LOGGER.info("startOrRestartAlwaysOnVpnDetectTask START");

        // An unfinished older task is cancelled with interruption first, so two checks do not run
        // at once. A finished task is simply replaced.
        if (vpnDetectFuture != null
                && !vpnDetectFuture.isDone()) {
            LOGGER.info("startOrRestartAlwaysOnVpnDetectTask cancelling stale task");
            vpnDetectFuture.cancel(true);
        }

        LOGGER.info("startOrRestartAlwaysOnVpnDetectTask starting a fresh task");
        vpnDetectFuture =
                AppExecutors.getInstance()
                        .submit(new AlwaysOnVpnDetectTask(this));

        LOGGER.info("startOrRestartAlwaysOnVpnDetectTask DONE");
    }

    /**
     * Shows up to two detail lines in two TextViews. Each view is hidden when it has no line, and
     * any lines past the second are dropped. The input must not be null, because StringTokenizer
     * rejects null.
     */
    private void displayConnectionDetails(String updatedStatusReason) {
        ArrayList<String> lines = new ArrayList<>();
        // With returnDelims false, runs of newlines give no empty tokens. For example, "a\n\nb\nc"
        // becomes "a", "b", "c", and only "a" and "b" are shown.
        StringTokenizer st = new StringTokenizer(updatedStatusReason, "\n", false);

        while (st.hasMoreTokens()) {
            lines.add(st.nextToken());
        }

        String[] reasonLines = lines.toArray(new String[lines.size()]);

        TextView details1 = rootView.findViewById(R.id.connection_status_details);
        TextView details2 = rootView.findViewById(R.id.connection_status_details_2);

        if (reasonLines.length > 0) {
            details1.setVisibility(View.VISIBLE);
            details1.setText(reasonLines[0]);
        } else {
            details1.setText("");
            details1.setVisibility(View.GONE);
        }

        if (reasonLines.length > 1) {
            details2.setVisibility(View.VISIBLE);
            details2.setText(reasonLines[1]);
        } else {
            details2.setText("");
            details2.setVisibility(View.GONE);
        }
    }

    /**
     * Observers are bound to the view lifecycle, so they stop when the view is destroyed and are
     * added again with the next onCreateView.
     */
    private void observeMetrics() {
        ConnectionTimeTracker.getBytesOutLiveData().observe(getViewLifecycleOwner(), value -> updateSentMetric(value));
        ConnectionTimeTracker.getBytesInLiveData().observe(getViewLifecycleOwner(), value -> updateReceivedMetric(value));
        ConnectionTimeTracker.getDurationLiveData().observe(getViewLifecycleOwner(), value -> updateDurationMetric(value));
    }

    /**
     * Central redraw for every connection update, whether it comes from VpnStatusReceiver or is
     * built locally. The steps run in order: images, buttons, pause timer, status text, reason,
     * launch-flag reset, then details.
     */
    private void onVpnConnectionStateChanged(VpnConnectionState state) {
        LOGGER.info("vpnConnectionStateLifecycleAwareObserver START");

        // A null LiveData value leaves the screen unchanged.
        if (state == null) {
            LOGGER.info("vpnConnectionStateLifecycleAwareObserver sees updated state is NULL");
            return;
        }

        String updatedStatusReason = "";
        // The old level is kept so that disableCountDownTimer runs only on the step out of the paused
        // level. equals on the constant also copes with a null old level on the first update.
        ConnectionLevel previousConnectionLevel = currentLevel;
        currentLevel = state.getLevel();
        String status = state.getReason();
        String statusDetails = state.getDetails();

        LOGGER.info(String.format("vpnConnectionStateLifecycleAwareObserver sees level='%s',reason='%s',details='%s'",
                currentLevel, status, statusDetails));

        // Exactly one of the success, error or loading images is left visible for this level.
        updateConnectionImages(currentLevel);

        // Buttons are computed before clearVpnLaunch and before vpnStarting is reset below. The
        // button logic therefore still sees the flags from before this update.
        prepareConditionallyDisplayedButtons(currentLevel);

        // The countdown is enabled on every paused update. It is disabled only on the step out of
        // paused, not on every non-paused update.
        if (ConnectionLevel.LEVEL_VPNPAUSED == currentLevel) {
            SavvyConnectApplication.getVpnPauseManager().enableCountDownTimer(this);
        } else if (ConnectionLevel.LEVEL_VPNPAUSED.equals(previousConnectionLevel)) {
            SavvyConnectApplication.getVpnPauseManager().disableCountDownTimer(this);
        }

        // getVpnStatusText turns a missing or failing lookup into "", which the branch below
        // treats as "hide the status view".
        String updateStatusText = getVpnStatusText(currentLevel);

        // A paused level always shows the paused-by-user text, whatever the provider returned.
        if (ConnectionLevel.LEVEL_VPNPAUSED.equals(currentLevel)) {
            updateStatusText = getString(R.string.connection_paused_by_user);
        }

        // updateStatusText is not null, because getVpnStatusText and getString both return
        // strings. That makes this the normal path. The else branch only clears the details
        // variable.
        if (updateStatusText != null) {
            TextView connectionStatus = rootView.findViewById(R.id.connection_status);

            if (updateStatusText.equals("")) {
                connectionStatus.setText("");
                connectionStatus.setVisibility(View.GONE);
            } else {
                connectionStatus.setVisibility(View.VISIBLE);
                connectionStatus.setText(updateStatusText);
            }

            // The reason line is filled only when not connected. Priority order: a server switch
            // in progress, then the pause manager's reconnect text, then a lookup of the raw
            // status. For example, status "NONETWORK" gives the state_nonetwork message.
            if (!ConnectionLevel.LEVEL_CONNECTED.equals(currentLevel)) {
                if (executionEnvironmentManager.isLaunchingVpn()) {
                    updatedStatusReason = getString(R.string.switching_vpn_servers);
                } else if (ConnectionLevel.LEVEL_VPNPAUSED.equals(currentLevel)) {
                    updatedStatusReason = SavvyConnectApplication.getVpnPauseManager().getReconnectText();
                } else {
                    updatedStatusReason = lookupErrorMessage(status);
                }
            }

            // Any level other than not-connected means the launch or start has moved on. Both
            // flags are cleared, so the start button can come back on a later not-connected
            // update.
            if (currentLevel != ConnectionLevel.LEVEL_NOTCONNECTED) {
                executionEnvironmentManager.clearVpnLaunch();

                vpnStarting = false;
            }

            // For example, LEVEL_AUTH_FAILED with no server switch keeps its details.
            // LEVEL_CONNECTED, or any level during a switch, has them blanked.
            if (((currentLevel == ConnectionLevel.LEVEL_NOTCONNECTED) ||
                    (currentLevel == ConnectionLevel.LEVEL_AUTH_FAILED) ||
                    (currentLevel == ConnectionLevel.LEVEL_PROXY_CERT_NEEDED) ||
                    (currentLevel == ConnectionLevel.LEVEL_NONETWORK) ||
                    (currentLevel == ConnectionLevel.LEVEL_VPN_CONNECTION_CANCELLED_BY_USER) ||
                    (currentLevel == ConnectionLevel.LEVEL_DEVICE_ERROR) ||
                    (currentLevel == ConnectionLevel.LEVEL_PROXY_CERT_NEEDS_SECURE_DEVICE) ||
                    (currentLevel == ConnectionLevel.LEVEL_MUST_USE_SETTINGS_FOR_PROXY_CERT_INSTALL))
                    && !executionEnvironmentManager.isLaunchingVpn()) {
                // Details are only kept for these levels while no server change is running
            } else {
                statusDetails = "";
            }

            // A null or empty reason hides the reason view, so a connected state shows no reason
            // line.
            updateConnectionReason(updatedStatusReason);
            displayConnectionDetails(statusDetails);
        } else {
            statusDetails = "";
        }

        LOGGER.info(String.format("vpnConnectionStateLifecycleAwareObserver END, updated screen status/reason/details to '%s'/'%s'/'%s'",
                updateStatusText, updatedStatusReason, statusDetails));
    }

    /**
     * Starts the CoreAppFeatureStartVPN feature only when it exists, is not already the starting
     * feature, and is active. Each other case only logs and returns. Called before a cert install
     * begins.
     */
    private void ensureCoreAppFeatureStartVpn() {
        LOGGER.info("ensureCoreAppFeatureStartVPN START");

        CoreAppFeatureManager coreAppFeatureManager = CoreAppFeatureManager.getInstance();

        if (coreAppFeatureManager == null) {
            LOGGER.info("ensureCoreAppFeatureStartVPN sees CoreAppFeatureManager is null");
        } else {
            AbstractCoreAppFeature coreAppFeatureStartVPN = coreAppFeatureManager.getCoreAppFeatureByName(CoreAppFeatureStartVPN.class.getName());

            if (coreAppFeatureStartVPN == null) {
                LOGGER.info(String.format("ensureCoreAppFeatureStartVPN sees CoreAppFeatureManager has no %s object", CoreAppFeatureStartVPN.class.getName()));
            } else if (coreAppFeatureStartVPN.equals(coreAppFeatureManager.getStartingCoreAppFeature())) {
                LOGGER.info(String.format("ensureCoreAppFeatureStartVPN sees %s core app feature is already running", CoreAppFeatureStartVPN.class.getName()));
            } else if (!coreAppFeatureStartVPN.isActive()) {
                LOGGER.info(String.format("ensureCoreAppFeatureStartVPN sees %s is not active", CoreAppFeatureStartVPN.class.getName()));
            } else {
                LOGGER.info(String.format("ensureCoreAppFeatureStartVPN asking CoreAppFeatureManager to start %s", CoreAppFeatureStartVPN.class.getName()));

                coreAppFeatureManager.startCoreAppFeature(coreAppFeatureStartVPN);
            }
        }
        LOGGER.info("ensureCoreAppFeatureStartVPN DONE");
    }


    /**
     * Keys are the raw reason strings found in connection states. Some are literals, some are
     * StatusLog or CertInstallState constants, and some are localized activation-step texts.
     * getString needs the fragment attached, so this runs from onCreate. If two keys are equal,
     * the later put wins.
     */
    private void initErrorMessages() {
        errorMessages = new HashMap<>();
        errorMessages.put(StatusLog.VPN_PERMISSION_REVOKED, getString(R.string.vpn_permission_revoked));
        errorMessages.put("NOPROCESS", getString(R.string.state_noprocess));
        errorMessages.put("NONETWORK", getString(R.string.state_nonetwork));
        errorMessages.put(StatusLog.STATE_RESOLVE, getString(R.string.state_resolve));
        errorMessages.put(StatusLog.STATE_TCP_CONNECT, getString(R.string.state_tcp_connect));
        errorMessages.put(StatusLog.STATE_AUTH, getString(R.string.state_auth));
        errorMessages.put(StatusLog.STATE_GET_CONFIG, getString(R.string.state_get_config));
        errorMessages.put(StatusLog.STATE_WAIT, getString(R.string.state_wait));
        errorMessages.put(StatusLog.STATE_ASSIGN_IP, getString(R.string.state_assign_ip));
        errorMessages.put(StatusLog.STATE_ADD_ROUTES, getString(R.string.state_add_routes));
        errorMessages.put(StatusLog.STATE_RECONNECTING, getString(R.string.state_reconnecting));
        errorMessages.put("AUTH_FAILED", getString(R.string.state_auth_failed));
        errorMessages.put(StatusLog.STATE_ERROR_DOWNLOADING_CERT, getString(R.string.state_error_downloading_cert_try_again));
        errorMessages.put(StatusLog.USER_DECLINED_VPN_ACCESS, getString(R.string.user_declined_vpn_access));
        errorMessages.put(StatusLog.VPN_CONNECTION_LOST, getString(R.string.vpn_connection_lost));
        errorMessages.put(CertInstallState.STARTING.getValue(), getString(R.string.starting_proxy_certificate_install));
        errorMessages.put(CertInstallState.DOWNLOADING.getValue(), getString(R.string.downloading_proxy_certificate));
        errorMessages.put(CertInstallState.INSTALLING.getValue(), getString(R.string.installing_proxy_certificate));
        errorMessages.put(CertInstallState.DOWNLOAD_FAILED.getValue(), getString(R.string.proxy_certificate_download_failed));
        errorMessages.put(CertInstallState.INSTALL_FAILED.getValue(), getString(R.string.proxy_certificate_install_failed));
        errorMessages.put(CertInstallState.ALREADY_INSTALLED.getValue(), getString(R.string.proxy_certificate_installed));
        errorMessages.put(CertInstallState.CANCELLED_BY_USER.getValue(), getString(R.string.proxy_certificate_install_cancelled));
        errorMessages.put(CertInstallState.SCREEN_LOCK_REQUIRED.getValue(), getString(R.string.unable_to_create_secure_connection));
        // These keys are the exact strings onStepStateChange puts into the reason. For example,
        // IN_PROGRESS gives its state text, and lookup then shows
        // downloading_connection_configuration.
        errorMessages.put(getString(stateStringIds.get(ActivationStepStateEnum.STARTING)), getString(R.string.starting_connection_configuration_setup));
        errorMessages.put(getString(stateStringIds.get(ActivationStepStateEnum.IN_PROGRESS)), getString(R.string.downloading_connection_configuration));
        errorMessages.put(getString(stateStringIds.get(ActivationStepStateEnum.COMPLETE)), getString(R.string.connection_configuration_setup_complete));
        errorMessages.put(getString(stateStringIds.get(ActivationStepStateEnum.FAILED)), getString(R.string.connection_configuration_setup_failed));
        errorMessages.put(getString(stateStringIds.get(ActivationStepStateEnum.CANCELLED_BY_USER)), getString(R.string.connection_configuration_setup_cancelled));
    }

    /**
     * The link may be missing from the layout, so it is checked for null before use.
     */
    private void setupShowRecentActivityLink() {
        TextView linkTextView = rootView.findViewById(R.id.show_recent_activity_link);

        if (linkTextView != null) {
            linkTextView.setOnClickListener(view -> onShowRecentActivityClicked(view));
        }
    }

    /**
     * Divides bytes by 1,000,000 in float, giving decimal megabytes. For example, 2,500,000 bytes
     * shows as 2.5 in the format. A null value cannot be unboxed, so the LiveData must hold
     * numbers.
     */
    private void updateSentMetric(Long value) {
        ((TextView) rootView.findViewById(R.id.metrics_sent_id))
                .setText(getString(R.string.vpn_metrics_mb_value, (value / 1000000f)));
    }

    private void updateReceivedMetric(Long value) {
        ((TextView) rootView.findViewById(R.id.metrics_received_id))
                .setText(getString(R.string.vpn_metrics_mb_value, (value / 1000000f)));
    }

    /**
     * Splits milliseconds into hours, minutes and seconds by subtracting each whole unit before
     * the next conversion. For example, 3,725,000 ms gives 1 hour, 125,000 ms remaining gives 2
     * minutes, and 5,000 ms gives 5 seconds.
     */
    private void updateDurationMetric(Long value) {
        int hours = (int) TimeUnit.MILLISECONDS.toHours(value);
        long remainingMillis = value - hours * 60 * 60 * 1000;
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
        remainingMillis -= minutes * 60 * 1000;
        int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(remainingMillis);

        ((TextView) rootView.findViewById(R.id.metrics_duration_id))
                .setText(getString(R.string.vpn_metrics_duration_value, hours, minutes, seconds));
    }

    /**
     * Does nothing once the fragment has no MainActivity.
     */
    private void onShowRecentActivityClicked(View view) {
        MainActivity activity = getBaseActivity();

        if (activity != null) {
            activity.showMyRecentActivity();
        }
    }

    /**
     * Runs the action for each state of the state machine. Most actions end, now or later, by
     * sending a result to the state manager, which leads to the next state. States not listed do
     * nothing here. The debug widgets are updated for every state.
     */
    private void onFragmentStateChanged(VPNConnectionStatusFragmentStateEnum state) {
        LOGGER.info(String.format("fragmentStateObserver sees updated fragment state '%s'", state));

        switch (state) {
            case STATE_STARTING:
                vpnStarting = true;
                fragmentStateManager.sendStateTransitionBroadcast(VPNConnectionStatusFragmentStateResultEnum.RESULT_NEED_VPN_CONNECTION_CONFIG);
                break;
            case STATE_GETTING_VPN_CONNECTION_CONFIG:
                startVpnConnectionConfigUpdate();
                break;

            // Publishes the service's last level and details with FAILED as the reason to the
            // shared connection state. It then shows the retry button locally.
            case STATE_REQUESTING_VPN_CONNECTION_CONFIG_REFRESH_FROM_USER:
                LOGGER.info(String.format("fragmentStateObserver setting VPN connection state to %s/%s/%s",
                        LuthNetworkService.getLastLevel(), ActivationStepStateEnum.FAILED, LuthNetworkService.getLastDetails()));

                VpnStatusReceiver.setConnectionState(new VpnConnectionState(LuthNetworkService.getLastLevel(),
                        ActivationStepStateEnum.FAILED.toString(), LuthNetworkService.getLastDetails()));
                requestConnectionConfigUpdateRetry();
                break;
            case CHECKING_IF_NEED_PROXY_CERT:
                fragmentStateManager.sendStateTransitionBroadcast(VPNConnectionStatusFragmentStateResultEnum.RESULT_NEED_PROXY_CERT);
                break;
            case STATE_GETTING_PROXY_CERT:
                requestCertInstall();
                break;
            case STATE_GETTING_SCREEN_LOCK:
                promptForScreenLock();
                break;
            case STATE_REQUESTING_CERT_INSTALL_AFTER_USER_CANCEL:
                requestCertInstallAfterUserCancel();
                break;
            // Shows the service's last known state before checking permission, so the screen is
            // current whichever result follows.
            case STATE_CHECKING_IF_VPN_IS_PREPARED:
                // Refresh the screen with the current connection state
                vpnConnectionStateObserver.onChanged(new VpnConnectionState(LuthNetworkService.getLastLevel(), LuthNetworkService.getLastReason(),
                        LuthNetworkService.getLastDetails()));
                // VpnService.prepare returning null means permission is already held. That result
                // skips the permission dialog step.
                VPNConnectionStatusFragmentStateResultEnum result = isVpnPrepared() ?
                        VPNConnectionStatusFragmentStateResultEnum.RESULT_VPN_ALREADY_PREPARED :
                        VPNConnectionStatusFragmentStateResultEnum.RESULT_VPN_NOT_PREPARED;

                fragmentStateManager.sendStateTransitionBroadcast(result);
                break;
            case STATE_PAUSE_FOR_USER_MANUAL_CERT_INSTALL:
                requestCertInstallFromUser();
                break;
            case STATE_REQUESTING_USER_PREPARE_VPN:
                requestVpnPermission();
                break;
            case STATE_RE_REQUESTING_USER_PREPARE_VPN:
                requestVpnRestartFromUser();
                break;
            case STATE_REQUESTING_USER_DISABLE_ALWAYS_ON_VPN:
                requestDisableAlwaysOnVpnFromUser();
                break;
            case STATE_SELECTED_DIFFERENT_VPN_SERVER:
                changeExecutionEnvironment();
                break;

            default:
                break;
        }

        // Runs after the switch, so the debug labels show the state even when its action sent a
        // further result at once.
        updateDebugStateWidgets(state);
        LOGGER.info(String.format("fragmentStateObserver DONE for fragment state '%s'", state));
    }

    /**
     * Callback from the always-on VPN dialog. A positive choice sends the user to settings and
     * starts watching for the other VPN to turn off. Any other choice is logged and handled as a
     * rejected VPN prepare request.
     */
    private void onDisableAlwaysOnVpnResult(int requestCode, int result, Bundle data) {
        if (result == SimpleDialogFragmentResult.POSITIVE.getValue()) {
            LOGGER.info("onActivityResult User choose to disable always-on VPN, redirecting to settings screen");
            fragmentStateManager.sendStateTransitionBroadcast(VPNConnectionStatusFragmentStateResultEnum.RESULT_PAUSED_FOR_USER_TO_DISABLE_ALWAYS_ON_VPN);
            restartAlwaysOnVpnDetectTask();

            // Settings.ACTION_VPN_SETTINGS exists only from API 24 (N). Older systems get the
            // wireless settings screen instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
            } else {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        } else {
            LOGGER.info("onActivityResult User declined to disable always-on VPN");
            // Logged as the same rejection event as declining the permission dialog.
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.USER_REJECTED_VPN_PERMISSION, "");
            fragmentStateManager.sendStateTransitionBroadcast(VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_REJECTED_VPN_PREPARE_REQUEST);
        }
    }

    /**
     * Every call starts with all four buttons hidden, then shows those the current level allows.
     * The start button needs a context, a non-paused level, granted and consented VPN permission,
     * a not-connected or cancelled level, no launch in progress and no start in progress. The
     * other three buttons depend on the level alone.
     */
    private void prepareConditionallyDisplayedButtons(ConnectionLevel status) {
        LOGGER.info(String.format("prepareConditionallyDisplayedButtons START for status '%s'", status));
        rootView.findViewById(R.id.start_vpn_button_id).setVisibility(View.GONE);
        rootView.findViewById(R.id.install_cert_button_id).setVisibility(View.GONE);
        rootView.findViewById(R.id.retry_connection_button_id).setVisibility(View.GONE);
        rootView.findViewById(R.id.setup_screen_lock_button_id).setVisibility(View.GONE);

        // Without an Activity context only the start button is skipped. The level-driven buttons
        // below are still shown.
        if (getActivityContext() == null) {
            LOGGER.info("prepareConditionallyDisplayedButtons no context");
        } else if (status == ConnectionLevel.LEVEL_VPNPAUSED) {
            LOGGER.info("prepareConditionallyDisplayedButtons sees vpn is paused, will not display start VPN button");
        } else {
            FeaturePermissions grantedPermissions = SavvyConnectApplication.getFeaturePermissionsManager().getFeaturePermissions();

            if (grantedPermissions == null) {
                LOGGER.info("prepareConditionallyDisplayedButtons sees grantedPermissions is NULL, will not display start VPN button");
            } else if (grantedPermissions.isGrantedAndConsented(FeaturePermissionEnum.VPN) && (
                    status == ConnectionLevel.LEVEL_VPN_CONNECTION_CANCELLED_BY_USER ||
                            status == ConnectionLevel.LEVEL_NOTCONNECTED) && !executionEnvironmentManager.isLaunchingVpn()
                    && !vpnStarting) {
                rootView.findViewById(R.id.start_vpn_button_id).setVisibility(View.VISIBLE);
            }
        }

        if (status == ConnectionLevel.LEVEL_PROXY_CERT_NEEDED) {
            rootView.findViewById(R.id.install_cert_button_id).setVisibility(View.VISIBLE);
        }

        if (status == ConnectionLevel.LEVEL_CONNECTION_CONFIG_UPLOAD_FAILED) {

            Button retryButton = rootView.findViewById(R.id.retry_connection_button_id);


            retryButton.setVisibility(View.VISIBLE);
        }

        if (status == ConnectionLevel.LEVEL_PROXY_CERT_NEEDS_SECURE_DEVICE) {
            rootView.findViewById(R.id.setup_screen_lock_button_id).setVisibility(View.VISIBLE);
        }

        // Called last, so the pause manager can adjust the display after the standard buttons are
        // set.
        SavvyConnectApplication.getVpnPauseManager().prepareDisplay(this, status);
        LOGGER.info(String.format("prepareConditionallyDisplayedButtons END for status '%s'", status));
    }

    /**
     * Hides all three images, then shows one. Connecting levels show the spinner, LEVEL_CONNECTED
     * shows success, and every other level shows the error image.
     */
    private void updateConnectionImages(ConnectionLevel connectionLevel) {
        rootView.findViewById(R.id.connection_success_image).setVisibility(View.GONE);
        rootView.findViewById(R.id.connection_error_image).setVisibility(View.GONE);
        rootView.findViewById(R.id.connection_loading_image).setVisibility(View.GONE);

        switch (connectionLevel) {
            case UNKNOWN_LEVEL:
            case LEVEL_START:
            case LEVEL_RESTARTING_VPN:
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
            case LEVEL_CONNECTING_SERVER_REPLIED:

                ImageView loadingImage = rootView.findViewById(R.id.connection_loading_image);

                loadingImage.setVisibility(View.VISIBLE);

                // The spinner is started once per resume. Later loading updates only make it
                // visible again.
                if (!loadingAnimationStarted) {
                    loadingImageAnimator.start();
                    loadingAnimationStarted = true;
                }

                break;

            case LEVEL_CONNECTED:
                rootView.findViewById(R.id.connection_success_image).setVisibility(View.VISIBLE);
                break;

            default:
                rootView.findViewById(R.id.connection_error_image).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows the recent-activity link only while the MainActivity state is ACTIVE, and hides it
     * otherwise. Nothing happens before a view exists.
     */
    private void prepareWidgetsForMainActivityState() {
        LOGGER.info("prepareWidgetsForMainActivityState START");

        if (getView() == null) {
            LOGGER.info("prepareWidgetsForMainActivityState sees view is null, doing nothing");
        } else {
            TextView recentActivityLink = getView().findViewById(R.id.show_recent_activity_link);
            MainActivity activity = getBaseActivity();
            boolean activityIsInactive = !MainActivityState.ACTIVE.equals(activity.getActivityState());

            LOGGER.info(String.format("prepareWidgetsForMainActivityState %s recent activity link",
                    activityIsInactive ? "SHOWING" : "HIDING"));

            if (recentActivityLink != null) {
                recentActivityLink.setVisibility(activityIsInactive ? View.GONE : View.VISIBLE);
            }
        }

        LOGGER.info("prepareWidgetsForMainActivityState DONE");
    }

    /**
     * Static pass-through to MainActivity. onAlwaysOnVpnDisabled uses it to come back after the
     * user leaves for settings.
     */
    public static void regainForegroundControl() {
        LOGGER.info("regainForegroundControl START");
        MainActivity.regainForegroundControl();
        LOGGER.info("regainForegroundControl DONE");
    }

    /**
     * Adds a listener at most once. contains and add are two calls, so the whole check runs under
     * the list's lock to stay atomic.
     */
    public static void addCertificateInstallerListener(CertInstallerListener listener) {
        synchronized (certificateInstallerListeners) {
            if (!certificateInstallerListeners.contains(listener)) {
                certificateInstallerListeners.add(listener);
            }
        }
    }

    /**
     * Called from onDestroyView before the view's observers go away.
     */
    private void removeVpnObservers() {
        ConnectionTimeTracker.getBytesOutLiveData().removeObservers(this);
        ConnectionTimeTracker.getBytesInLiveData().removeObservers(this);
        ConnectionTimeTracker.getDurationLiveData().removeObservers(this);
    }

    /**
     * Opens the system screen for setting a device password or lock. Its result comes back through
     * screenLockLauncher as request code 2.
     */
    private void requestScreenLock() {
        LOGGER.info("requestScreenLock START");
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        screenLockLauncher.launch(intent);
        LOGGER.info("requestScreenLock DONE");
    }

    /**
     * Writes the static flag. onDetach clears the field directly instead of calling this.
     */
    private synchronized void setProxyCertInstallInProgress(boolean value) {
        LOGGER.info(String.format("setProxyCertInstallInProgress setting mProxyCertInstallInProgress to '%s'", value));
        proxyCertInstallInProgress = value;
    }

    /**
     * The click sends RESULT_USER_TAPPED_START_VPN_BUTTON. Visibility is left to
     * prepareConditionallyDisplayedButtons.
     */
    private void setupStartVpnButton() {
        Button startVPNButton = rootView.findViewById(R.id.start_vpn_button_id);

        startVPNButton.setOnClickListener(view -> onStartVpnClicked(view));
    }

    /**
     * Toggles all four debug state labels together, based on the build feature flag passed in from
     * onCreateView.
     */
    private void setStateDebugWidgetsVisibility(View rootView, boolean visible) {
        TextView[] stateWidgets = new TextView[]{
                rootView.findViewById(R.id.main_activity_state_label_id),
                rootView.findViewById(R.id.main_activity_state_id),
                rootView.findViewById(R.id.vpn_connection_status_fragment_state_label_id),
                rootView.findViewById(R.id.vpn_connection_status_fragment_state_id),
        };

        int visibility = visible ? View.VISIBLE : View.GONE;

        for (TextView widget : stateWidgets) {
            widget.setVisibility(visibility);
        }
    }

    /**
     * Progress callback from the config request task. The step state becomes localized text and is
     * shown as a LEVEL_START update, so the spinner appears and the reason goes through
     * lookupErrorMessage.
     */
    @Override
    public void onStepStateChange(ActivationStepStateEnum updatedState) {
        Integer stringId = stateStringIds.get(updatedState);
        // A state missing from the map, or null, falls back to the unknown-state string instead of
        // failing on a null id.
        String updateStatusText = getString(stringId == null ? R.string.vpn_connection_config_update_state_unknown : stringId);

        LOGGER.info(String.format("updateVPNConnectionConfigUpdateState '%s'", updateStatusText));

        // A detached fragment has no screen to update, so the callback is dropped.
        if (isDetached()) {
            LOGGER.info("updateVPNConnectionConfigUpdateState sees we're detached, will just return");
            return;
        }

        // Details are "", so the detail lines are hidden during config steps.
        vpnConnectionStateObserver.onChanged(new VpnConnectionState(ConnectionLevel.LEVEL_START, updateStatusText, ""));
    }

    /**
     * Starts a new config request each time it is called and keeps the handle for onDetach. This
     * fragment is passed as the listener, so progress and the ending state come back to
     * onStepStateChange and onActivationStepComplete.
     */
    public void startVpnConnectionConfigUpdate() {
        LOGGER.info("startVPNConnectionConfigUpdateAsyncTask START");
        VpnConfigService configService = SavvyConnectApplication.getVpnConnectionConfigManager();

        vpnConfigUpdateTask = new VpnConfigRequestTask(configService, this);

        LOGGER.info("startVPNConnectionConfigUpdateAsyncTask starting VPNConnectionConfigUpdateAsyncTask to reload VPN connection config");
        vpnConfigUpdateTask.execute(new Bundle[0]);
        LOGGER.info("startVPNConnectionConfigUpdateAsyncTask DONE");
    }

    /**
     * Writes the activity state and fragment state into the debug labels. It does nothing while
     * the fragment is not added, since getBaseActivity would have no activity to read. A null
     * state shows the unknown string.
     */
    public void updateDebugStateWidgets(VPNConnectionStatusFragmentStateEnum state) {
        LOGGER.info(String.format("updateDebugStateWidgets START for state '%s'", state));

        if (!isAdded()) {
            LOGGER.warn("updateDebugStateWidgets sees fragment is not in the list of added fragments, will do nothing");
        } else {
            MainActivity activity = getBaseActivity();
            MainActivityState updatedState = activity.getActivityState();

            ((TextView) rootView.findViewById(R.id.main_activity_state_id)).setText(updatedState.toString());
            ((TextView) rootView.findViewById(R.id.vpn_connection_status_fragment_state_id))
                    .setText(state == null ? getString(R.string.unknown) : state.toString());
        }

        LOGGER.info(String.format("updateDebugStateWidgets DONE for state '%s'", state));
    }

    /**
     * The text is set even when hidden, so an empty or null reason also clears the old text.
     */
    public void updateConnectionReason(String reason) {
        TextView reasonView = rootView.findViewById(R.id.connection_status_reason);

        if (reason == null || reason.equals("")) {
            reasonView.setVisibility(View.GONE);
        } else {
            reasonView.setVisibility(View.VISIBLE);
        }

        reasonView.setText(reason);
    }

    /**
     * The manager handles the server switch. While it is launching, the observer shows
     * switching_vpn_servers and the start button stays hidden.
     */
    public void changeExecutionEnvironment() {
        LOGGER.info("changeExecutionEnvironment START");
        executionEnvironmentManager.changeExecutionEnvironment();
        LOGGER.info("changeExecutionEnvironment DONE");
    }

    /**
     * Single result handler. Code 1 is VPN permission, 3 only logs, 10 is cert install, and 2 is
     * screen lock. Code 2 counts only while a cert install is flagged in progress. At most one
     * result is sent at the end, and none when nothing matched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOGGER.info("onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);

        VPNConnectionStatusFragmentStateResultEnum updatedFragmentState = null;

        // requestVpnPermission also calls this with code 1 and RESULT_OK when permission is
        // already held. The granted path is therefore taken without any dialog.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.USER_GRANTED_VPN_PERMISSION, "");
                updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_PREPARED_VPN;
            } else if (System.currentTimeMillis() - vpnPermissionRequestTime < 200) {
                // An instant rejection means another app holds an always-on VPN
                LOGGER.info("onActivityResult User has an active third-party VPN with \u201calways on VPN\u201d enabled, prompting to disable it.");
                updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_PAUSED_FOR_USER_TO_DISABLE_ALWAYS_ON_VPN;
            } else {
                LOGGER.info("onActivityResult User declined VPN access, calling requestVPNRestartFromUser");
                SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.USER_REJECTED_VPN_PERMISSION, "");
                updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_REJECTED_VPN_PREPARE_REQUEST;
            }
        } else if (requestCode == 3) {
            LOGGER.info("onActivityResult sees request code for INTENT_SETTINGS");
        } else if (requestCode == 10) {
            // The flag is cleared first, so a later screen-lock result is no longer tied to this
            // install.
            setProxyCertInstallInProgress(false);
            LOGGER.info(String.format("onActivityResult: processing cert install resultCode '%s'", resultCode));
            boolean certIsInstalled = false;

            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK alone is not trusted. The cert counts as installed only if reloading
                // finds it in the CA store. Otherwise the flow is handled like a user cancel.
                certIsInstalled = ProxyCertTrustManager.reloadProxyCert(true);

                if (!certIsInstalled) {
                    LOGGER.error("Cert not found in CA store, need user to try again");
                }
            }

            if (certIsInstalled) {
                updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_GOT_PROXY_CERT;
                SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.USER_ACCEPTED_CERT_INSTALL, "");
            } else {
                SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.USER_CANCELLED_CERT_INSTALL, "");
                // Shows the cancelled-install message with the service's last level and details
                // before the state machine moves on.
                vpnConnectionStateObserver.onChanged(new VpnConnectionState(LuthNetworkService.getLastLevel(),
                        CertInstallState.CANCELLED_BY_USER.getValue(), LuthNetworkService.getLastDetails()));
                updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_CANCELLED_PROXY_CERT_INSTALL;
            }
        } else if (proxyCertInstallInProgress && requestCode == 2) {
            // resultCode is not checked here. Any return from the lock screen while an install is
            // in progress gives RESULT_GOT_SCREEN_LOCK.
            updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_GOT_SCREEN_LOCK;
        }


        // A null result means this code needed no state change. For example, code 3, or code 2
        // with no install in progress.
        if (updatedFragmentState != null) {
            fragmentStateManager.sendStateTransitionBroadcast(updatedFragmentState);
        }
    }

    @Override
    public void onAttach(Context context) {
        LOGGER.info("onAttach START");
        super.onAttach(context);
        LOGGER.info("onAttach END");
    }

    /**
     * VpnService.prepare returns null when this app may already start a VPN. The application
     * context is used, so this works while the fragment is detached.
     */
    public boolean isVpnPrepared() {
        LOGGER.info("isVPNPrepared START");

        boolean isPrepared = VpnService.prepare(SavvyConnectApplication.getAppContext()) == null;

        LOGGER.info(String.format("isVPNPrepared DONE, returning '%s'", isPrepared));
        return isPrepared;
    }

    /**
     * Managers are created only when missing, so each fragment instance keeps one of each. Error
     * messages are built here because getString needs an attached fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOGGER.info("OnCreate START");
        super.onCreate(savedInstanceState);

        if (fragmentStateManager == null) {
            fragmentStateManager = new VPNConnectionStatusFragmentStateManager();
        }

        if (executionEnvironmentManager == null) {
            executionEnvironmentManager = new ExecutionEnvironmentManager(this);
        }

        initErrorMessages();
        vpnStatusTextProvider = new VpnStateMessages();
        LOGGER.info("OnCreate END");
    }

    /**
     * Inflates the layout and connects observers and listeners. This is skipped when there is no
     * MainActivity, and the bare view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView START");
        rootView = inflater.inflate(R.layout.activity_luth_main, container, false);
        Activity activity = getBaseActivity();

        if (activity != null) {
            executionEnvironmentManager.onCreateView(rootView);
            setupStartVpnButton();
            ImageView loadingImage = rootView.findViewById(R.id.connection_loading_image);

            // The spinner is built per view, because it holds the new view's image.
            loadingImageAnimator = new RotatingSpinner(activity.getApplicationContext(), loadingImage, true);

            observeMetrics();
            // Runs on each new view. The same observer added again for the same fragment owner is
            // ignored by LiveData, so it is not registered twice.
            observeFragmentState();
            LOGGER.info("onCreateView setting up VPNConnectionState observer");
            // Bound to the view lifecycle. On registration LiveData sends any current value, so
            // the screen is drawn at once if a state already exists.
            VpnStatusReceiver.getConnectionState().observe(getViewLifecycleOwner(), vpnConnectionStateObserver);
            LOGGER.info("onCreateView setting up display reason observer");
            SavvyConnectApplication.getVpnPauseManager().getPauseStatus().observe(getViewLifecycleOwner(), s -> updateConnectionReason(s));
            // The debug labels show only when BuildConfigHelper reports its feature flag enabled.
            setStateDebugWidgetsVisibility(rootView, BuildConfigHelper.getInstance().isFeatureEnabled());
            setupShowRecentActivityLink();
        }

        return rootView;
    }

    /**
     * Turns off the manager's broadcast receiving before the fragment is destroyed, so no state
     * changes reach a fragment with no view.
     */
    @Override
    public void onDestroy() {
        LOGGER.info("onDestroy START");
        fragmentStateManager.prepareStateTransitionBroadcastReceiver(false);
        super.onDestroy();
        LOGGER.info("onDestroy DONE");
    }

    /**
     * Removes the connection observer before super.onDestroyView, so no update runs on a view that
     * is going away.
     */
    @Override
    public void onDestroyView() {
        LOGGER.info("onDestroyView START");
        removeVpnObservers();
        LOGGER.info("onDestroyView removing VPN connection state observer");
        VpnStatusReceiver.getConnectionState().removeObserver(vpnConnectionStateObserver);
        super.onDestroyView();
        LOGGER.info("onDestroyView DONE");
    }

    /**
     * Cancels any running config or cert task. The state is reset to STATE_IDLE only when a cancel
     * actually succeeded, because a task that had already finished leaves its state valid.
     */
    @Override
    public void onDetach() {
        LOGGER.info("onDetach START");
        super.onDetach();

        boolean mustReturnToIdleState = false;
        boolean vpnConfigUpdateTaskWasCancelled = false;

        if (vpnConfigUpdateTask != null) {
            LOGGER.info("onDetach cancelling VPNConnectionConfigUpdateAsyncTask");
            vpnConfigUpdateTaskWasCancelled = vpnConfigUpdateTask.cancel(true);
        }

        boolean cancelledCertInstall = false;

        if (certInstallerTask != null) {
            LOGGER.info("onDetach cancelling CertificateInstallerAsyncTask");
            // cancel returns false for a task that has already completed. In that case the state
            // is not reset for the cert task.
            cancelledCertInstall = certInstallerTask.cancel(true);

            if (proxyCertInstallInProgress) {
                LOGGER.info("onDetach resetting  mProxyCertInstallInProgress");
                proxyCertInstallInProgress = false;
            }
        }

        // For example, a config task that had already finished (false) and a cert task stopped in
        // mid-run (true) still give true, so the state is reset to idle.
        mustReturnToIdleState = vpnConfigUpdateTaskWasCancelled ||
                cancelledCertInstall;

        if (mustReturnToIdleState) {
            LOGGER.info("onDetach actually cancelled an async task, so is resetting state back to idle");

            fragmentStateManager.setState(VPNConnectionStatusFragmentStateEnum.STATE_IDLE);
        }

        // Runs on every detach, whether or not a task was cancelled, so no pause countdown
        // outlives the fragment.
        SavvyConnectApplication.getVpnPauseManager().cancelCountDownTimer();
        LOGGER.info("onDetach END");
    }

    /**
     * When the fragment becomes visible again, the flow is started over with RESULT_START. Hiding
     * it does nothing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        LOGGER.info(String.format("onHiddenChanged sees IS%s hidden", (hidden ? "" : " NOT")));

        if (!hidden) {
            fragmentStateManager.sendStateTransitionBroadcast(VPNConnectionStatusFragmentStateResultEnum.RESULT_START);
        }
    }

    /**
     * Called by the always-on VPN detect task once the other VPN is off. The app is brought back
     * to the front, and the outcome is handled like the user granting VPN permission.
     */
    @Override
    public void onAlwaysOnVpnDisabled() {
        regainForegroundControl();
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.USER_GRANTED_VPN_PERMISSION, "");
        fragmentStateManager.sendStateTransitionBroadcast(VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_PREPARED_VPN);
    }

    /**
     * Recomputes the buttons from the current connection state, for callers outside the observer.
     * Without a state yet it does nothing.
     */
    public void refreshConnectionButtons() {
        LOGGER.info("prepareConditionallyDisplayedButtons START");
        VpnConnectionState connectionStatus = VpnStatusReceiver.getConnectionState().getValue();

        LOGGER.info(String.format("prepareConditionallyDisplayedButtons sees connectionStatus is '%s'", connectionStatus));

        if (connectionStatus != null) {
            prepareConditionallyDisplayedButtons(connectionStatus.getLevel());
        }
        LOGGER.info("prepareConditionallyDisplayedButtons DONE");
    }

    @Override
    public void onPause() {
        LOGGER.info("onPause START");
        super.onPause();
        LOGGER.info("onPause END");
    }

    /**
     * Hides the cert and retry buttons, then either shows the system VPN consent dialog or treats
     * permission as granted. The timestamp is taken before the dialog opens, so onActivityResult
     * can measure how fast the answer came.
     */
    public void requestVpnPermission() {
        MainActivity activity = getBaseActivity();

        if (activity != null) {
            rootView.findViewById(R.id.install_cert_button_id).setVisibility(View.GONE);
            rootView.findViewById(R.id.retry_connection_button_id).setVisibility(View.GONE);
            // For example, a request at t followed by a rejection at t+150 ms gives 150 < 200.
            // That is treated as another app's always-on VPN, not a user decline.
            vpnPermissionRequestTime = System.currentTimeMillis();
            Intent intent = VpnService.prepare(activity);

            if (intent != null) {
                LOGGER.info("requestVpnPermission sees intent NOT Null, startingActivityForResult");
                SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.VPN_PERMISSION_CHECK_NOT_YET_GRANTED, "");
                vpnPermissionLauncher.launch(intent);
            } else {
                // A null intent means consent already exists, so the granted result is sent at
                // once through the normal handler.
                onActivityResult(1, Activity.RESULT_OK, null);
            }
        }
    }

    /**
     * Final callback of the cert install task. The ending state is mapped to a result for the
     * state machine and then forwarded to every registered listener. States not listed, such as a
     * progress state, send no result.
     */
    @Override
    public void onInstallFinished(CertInstallState lastState) {
        LOGGER.info(String.format("onProxyCertInstallComplete state is '%s'", lastState.getValue()));

        // Returns before forwarding, so external listeners are not told while this fragment is
        // detached.
        if (isDetached()) {
            LOGGER.info("onProxyCertInstallComplete sees we're detached, will just return");
            return;
        }

        VPNConnectionStatusFragmentStateResultEnum updatedFragmentState = null;

        if (lastState.equals(CertInstallState.SCREEN_LOCK_REQUIRED)) {
            updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_NEED_SCREEN_LOCK;
        } else if (lastState.equals(CertInstallState.ALREADY_INSTALLED)) {
            LOGGER.info("onProxyCertInstallComplete sees cert is already installed");
            updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_PROXY_CERT_ALREADY_INSTALLED;
        } else if (lastState.equals(CertInstallState.CANCELLED_BY_USER)) {
            updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_CANCELLED_PROXY_CERT_INSTALL;
        } else if (lastState.equals(CertInstallState.DOWNLOAD_FAILED)) {
            updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_PROXY_CERT_DOWNLOAD_FAILED;
        } else if (lastState.equals(CertInstallState.INSTALL_FAILED)) {
            updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_PROXY_CERT_INSTALL_FAILED;
        } else if (lastState.equals(CertInstallState.USER_MUST_INSTALL_VIA_SETTINGS)) {
            updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_PROXY_CERT_PAUSED_FOR_USER_INSTALL_VIA_SETTINGS;
        } else if (lastState.equals(CertInstallState.INSTALL_COMPLETE)) {
            updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_GOT_PROXY_CERT;
        }

        LOGGER.info(String.format("onProxyCertInstallComplete for state '%s' selected result '%s'",
                lastState.getValue(), (updatedFragmentState == null ? "null" : updatedFragmentState.toString())));

        // Unlike onActivationStepComplete, this checks for null, so unmapped states cause no
        // transition.
        if (updatedFragmentState != null) {
            LOGGER.info(String.format("onProxyCertInstallComplete now asking state manager to execute next fragment state for result '%s'",
                    updatedFragmentState));
            fragmentStateManager.sendStateTransitionBroadcast(updatedFragmentState);
        }

        // Iterating a synchronized list needs its lock held, or a concurrent add could break the
        // loop. Null entries are skipped.
        synchronized (certificateInstallerListeners) {
            LOGGER.info(String.format("onProxyCertInstallComplete notifying '%s' CertificateInstallerListeners", certificateInstallerListeners.size()));

            for (CertInstallerListener certInstallListener : certificateInstallerListeners) {
                if (certInstallListener != null) {
                    LOGGER.info(String.format("onProxyCertInstallComplete notifying CertificateInstallerListener whose class is '%s'",
                            certInstallListener.getClass().getName()));
                    certInstallListener.onInstallFinished(lastState);
                }
            }
        }

        LOGGER.info("onProxyCertInstallComplete DONE");
    }

    /**
     * Shows the secure-device level, which makes the screen-lock button visible and keeps the
     * screen_lock_required detail line. It then sets the button to open the lock screen.
     */
    public void promptForScreenLock() {
        LOGGER.info("promptForScreenLock START");

        // The state is built locally and only drawn here. It is not published to
        // VpnStatusReceiver.
        vpnConnectionStateObserver.onChanged(new VpnConnectionState(ConnectionLevel.LEVEL_PROXY_CERT_NEEDS_SECURE_DEVICE,
                "", getString(R.string.screen_lock_required)));

        Button setupScreenLockButton = rootView.findViewById(R.id.setup_screen_lock_button_id);

        setupScreenLockButton.setOnClickListener(view -> onSetupScreenLockClicked(view));
        LOGGER.info("promptForScreenLock DONE");
    }

    /**
     * Resets the spinner flag so the next loading level starts it again. It then updates the
     * recent-activity link and gives the manager RESULT_RESUME through executeStateTransition, not
     * through sendStateTransitionBroadcast.
     */
    @Override
    public void onResume() {
        LOGGER.info("onResume START");

        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.USER_SAW_VPN_CONNECTION_START, "");
        loadingAnimationStarted = false;
        prepareWidgetsForMainActivityState();
        fragmentStateManager.executeStateTransition(VPNConnectionStatusFragmentStateResultEnum.RESULT_RESUME);
        super.onResume();
        LOGGER.info("onResume END");
    }

    /**
     * Ending callback of the config request task. FAILED and COMPLETE become config results. Any
     * other ending state leaves the result null, and the call below still passes it on.
     */
    @Override
    public void onActivationStepComplete(ActivationStepStateEnum endingState) {
        LOGGER.info(String.format("onActivationStepComplete for state '%s'", endingState));

        if (isDetached()) {
            LOGGER.info("onActivationStepComplete sees we're detached, will just return");
            return;
        }

        VPNConnectionStatusFragmentStateResultEnum updatedFragmentState = null;

        if (ActivationStepStateEnum.FAILED.equals(endingState)) {
            LOGGER.info("onActivationStepComplete: connection config update failed");
            updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_VPN_CONNECTION_CONFIG_REQUEST_FAILED;
        } else if (ActivationStepStateEnum.COMPLETE.equals(endingState)) {
            LOGGER.info("onActivationStepComplete: connection config update complete");
            updatedFragmentState = VPNConnectionStatusFragmentStateResultEnum.RESULT_GOT_VPN_CONNECTION_CONFIG;
        }

        LOGGER.info("onActivationStepComplete DONE");
        fragmentStateManager.sendStateTransitionBroadcast(updatedFragmentState);
    }

    /**
     * Progress callback of the cert install task. The state value is shown as a LEVEL_START
     * reason, so lookupErrorMessage turns, for example, DOWNLOADING into the
     * downloading_proxy_certificate message. The state is then forwarded to external listeners.
     */
    @Override
    public void onInstallProgress(CertInstallState installState) {
        String updateStatusText = installState.getValue();

        LOGGER.info(String.format("updateProxyCertInstallState '%s'", updateStatusText));

        if (isDetached()) {
            LOGGER.info("updateProxyCertInstallState sees we're detached, will just return");
            return;
        }

        vpnConnectionStateObserver.onChanged(new VpnConnectionState(ConnectionLevel.LEVEL_START, updateStatusText, ""));

        // The lock is held for the whole loop, for the same reason as in onInstallFinished.
        synchronized (certificateInstallerListeners) {
            for (CertInstallerListener certInstallListener : certificateInstallerListeners) {
                if (certInstallListener != null) {
                    certInstallListener.onInstallProgress(installState);
                }
            }
        }
    }

    /**
     * Each start either shows the revoked-permission state, when the VPN feature is not granted,
     * or restarts the flow with RESULT_START and sets up the pause button.
     */
    @Override
    public void onStart() {
        LOGGER.info("onStart START");
        super.onStart();

        MainActivity activity = getBaseActivity();

        if (activity == null) {
            LOGGER.info("onStart no main activity");
        } else if (!SavvyConnectApplication.getFeaturePermissionsManager().isGranted(FeaturePermissionEnum.VPN)) {
            // The revoked reason maps to the vpn_permission_revoked message. The state machine is
            // not started, so no VPN steps run.
            vpnConnectionStateObserver.onChanged(new VpnConnectionState(ConnectionLevel.LEVEL_NOTCONNECTED, StatusLog.VPN_PERMISSION_REVOKED, ""));
        } else {
            // Tells the activity a connection attempt is under way before the first result is
            // sent.
            activity.onVpnConnectionInProgress(true);
            fragmentStateManager.sendStateTransitionBroadcast(VPNConnectionStatusFragmentStateResultEnum.RESULT_START);

            SavvyConnectApplication.getVpnPauseManager().setupButton(this);
        }

        LOGGER.info("onStart END");
    }

    @Override
    public void onStop() {
        LOGGER.info("onStop() START");
        super.onStop();
        LOGGER.info("onStop() END");
    }

    /**
     * Starts the cert download and install. The config service supplies the matching pattern,
     * local name and download link, passed in a Bundle under fixed keys. The task gets the cert
     * launcher, so the system install screen reports back as request code 10.
     */
    public void requestCertInstall() {
        LOGGER.info("requestCertInstall START");

        ensureCoreAppFeatureStartVpn();
        // Set before the task starts, so a screen-lock prompt during the install is accepted as
        // code 2.
        setProxyCertInstallInProgress(true);
        rootView.findViewById(R.id.install_cert_button_id).setVisibility(View.GONE);

        Bundle connectionInfo = new Bundle();
        VpnConfigService configService = SavvyConnectApplication.getVpnConnectionConfigManager();
        String certRegEx = configService.getProxyCertRegex();
        String certLocalName = configService.getCertificateName();

        String certDownloadLink = configService.getProxyCertDownloadLink();

        LOGGER.info(String.format("requestCertInstall got mobile proxy cert url from mobile service: '%s'", certDownloadLink));

        // The keys certRegEx, certLocalName and certDownloadLink are what the task reads from the
        // Bundle. Changing them here alone would break that link.
        connectionInfo.putString("certRegEx", certRegEx);
        connectionInfo.putString("certLocalName", certLocalName);
        connectionInfo.putString("certDownloadLink", certDownloadLink);

        // A new task per call. Its handle is kept for onDetach to cancel.
        certInstallerTask = new CertInstallTask(certInstallLauncher, this);
        certInstallerTask.execute(new Bundle[]{connectionInfo});
        LOGGER.info("requestCertInstall DONE");
    }

    /**
     * Shows the cert-needed level, which makes the install button visible. A tap sends
     * RESULT_NEED_PROXY_CERT to start the cert step again.
     */
    public void requestCertInstallAfterUserCancel() {
        LOGGER.info("requestCertInstallAfterUserCancel START");
        vpnConnectionStateObserver.onChanged(new VpnConnectionState(ConnectionLevel.LEVEL_PROXY_CERT_NEEDED, "", ""));

        Button installCertificateButton = rootView.findViewById(R.id.install_cert_button_id);

        installCertificateButton.setOnClickListener(view -> onInstallCertClicked(view));
        LOGGER.info("requestCertInstallAfterUserCancel DONE");
    }

    /**
     * Shows the config-failed level, which makes the retry button visible. A tap sends
     * RESULT_NEED_VPN_CONNECTION_CONFIG to request the config again.
     */
    public void requestConnectionConfigUpdateRetry() {
        LOGGER.info("requestConnectionConfigUpdateRetry START");
        vpnConnectionStateObserver.onChanged(new VpnConnectionState(ConnectionLevel.LEVEL_CONNECTION_CONFIG_UPLOAD_FAILED,
                "", getString(R.string.verify_internet_connection)));

        Button retryConnectionButton = rootView.findViewById(R.id.retry_connection_button_id);

        retryConnectionButton.setOnClickListener(view -> onRetryConnectionClicked(view));
        LOGGER.info("requestConnectionConfigUpdateRetry DONE");
    }

    /**
     * Shows a dialog with request code 1 whose positive button leads to VPN settings. The lambda
     * sends the outcome to onDisableAlwaysOnVpnResult.
     */
    public void requestDisableAlwaysOnVpnFromUser() {
        LOGGER.info("requestDisableAlwaysOnVPNFromUser START");
        SimpleDialogFragment.newInstance(1,
                getString(R.string.always_on_vpn_title),
                getString(R.string.always_on_vpn_message),
                R.string.action_open_vpn_settings,
                R.string.cancel,
                -1,
                (resultRequestCode, resultCode, data) -> onDisableAlwaysOnVpnResult(resultRequestCode, resultCode, data))
                .show(getParentFragmentManager(), "dialog");
        LOGGER.info("requestDisableAlwaysOnVPNFromUser END");
    }

    /**
     * Shows the manual-install level, then asks MainActivity to open the settings-based cert
     * install. A MainActivity is expected to be attached here.
     */
    public void requestCertInstallFromUser() {
        LOGGER.info("requestCertInstallFromUser START");
        vpnConnectionStateObserver.onChanged(new VpnConnectionState(ConnectionLevel.LEVEL_MUST_USE_SETTINGS_FOR_PROXY_CERT_INSTALL, "", ""));
        LOGGER.info("requestCertInstallFromUser DONE");
        getBaseActivity().requestSettingsAppCertInstall();
    }

    /**
     * The cancelled-by-user level shows the start button when the permission and flag checks in
     * prepareConditionallyDisplayedButtons pass, so the user can try again.
     */
    public void requestVpnRestartFromUser() {
        LOGGER.info("requestVPNRestartFromUser START");
        vpnConnectionStateObserver.onChanged(new VpnConnectionState(ConnectionLevel.LEVEL_VPN_CONNECTION_CANCELLED_BY_USER, "", ""));
        LOGGER.info("requestVPNRestartFromUser DONE");
    }

    /**
     * These three adapters give each launcher its fixed request code, so onActivityResult can tell
     * the results apart.
     */
    private void onVpnPermissionResult(ActivityResult result) {
        onActivityResult(1, result.getResultCode(), result.getData());
    }

    private void onCertInstallResult(ActivityResult result) {
        onActivityResult(10, result.getResultCode(), result.getData());
    }

    private void onScreenLockResult(ActivityResult result) {
        onActivityResult(2, result.getResultCode(), result.getData());
    }

    /**
     * The listener is set in promptForScreenLock.
     */
    private void onSetupScreenLockClicked(View view) {
        requestScreenLock();
    }

    /**
     * Set in requestCertInstallAfterUserCancel.
     */
    private void onInstallCertClicked(View view) {
        fragmentStateManager.sendStateTransitionBroadcast(VPNConnectionStatusFragmentStateResultEnum.RESULT_NEED_PROXY_CERT);
    }

    private void onRetryConnectionClicked(View view) {
        fragmentStateManager.sendStateTransitionBroadcast(VPNConnectionStatusFragmentStateResultEnum.RESULT_NEED_VPN_CONNECTION_CONFIG);
    }

    /**
     * Set in setupStartVpnButton.
     */
    private void onStartVpnClicked(View view) {
        fragmentStateManager.sendStateTransitionBroadcast(VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_TAPPED_START_VPN_BUTTON);
    }

    /**
     * Returns the mapped message for a raw reason, or "" when the key is unknown. Any exception
     * also gives "", for example when the map is still null before onCreate. A missing message
     * therefore hides the reason line.
     */
    private String lookupErrorMessage(String key) {
        String value = "";

        try {
            value = errorMessages.get(key);

            if (value == null) {
                value = "";
            }
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Returns the provider's text for a level, or "" when it returns null or throws. Callers can
     * rely on a non-null string.
     */
    private String getVpnStatusText(ConnectionLevel level) {
        String statusText = "";

        try {
            statusText = vpnStatusTextProvider.getMessage(level);

            if (statusText == null) {
                statusText = "";
            }
        } catch (Exception e) {
        }

        return statusText;
    }

    private void observeFragmentState() {
        // Tied to the fragment, not its view: a new view (back from another screen) must not run the
        // current state's action again.
        getFragmentStateManager().getState().observe(this, this.fragmentStateObserver);
    }

    /**
     * Null until onCreate creates the manager. observeFragmentState reads it through this getter.
     */
    public VPNConnectionStatusFragmentStateManager getFragmentStateManager() {
        return fragmentStateManager;
    }
}
