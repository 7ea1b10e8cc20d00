/*
 * Runs the connection-status screen as a state machine held in a LiveData. Results from elsewhere
 * in the app go out as local broadcasts through sendStateTransitionBroadcast. A
 * StateTransitionBroadcastReceiver is registered for them and built with this manager as its
 * listener, so onStateResult leads into executeStateTransition. That method picks the next state
 * from the current state and the result, and on some paths also reloads the proxy certificate,
 * regains foreground control or starts OpenVPN. Observers of getState react to each new state, and
 * the receiver is registered in the constructor and again before each send if it had been
 * unregistered.
 */
package com.dalvador.client.ui.fragment.vpnconnectionstatusfragment;

import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.openvpn.core.VpnStarter;
import com.dalvador.client.ui.fragment.VPNConnectionStatusFragment;
import app.trust.ProxyCertTrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VPNConnectionStatusFragmentStateManager implements StateTransitionBroadcastResultListener {
    private static final Logger LOG = LoggerFactory.getLogger(VPNConnectionStatusFragmentStateManager.class);
    /**
     * The single source of truth read by executeStateTransition; it starts at STATE_IDLE, and
     * LiveData.setValue must be called on the main thread.
     */
    private final MutableLiveData<VPNConnectionStatusFragmentStateEnum> state;
    /**
     * Created once, lazily, and reused so that unregistering removes the same instance that was
     * registered.
     */
    private StateTransitionBroadcastReceiver stateTransitionReceiver;

    /**
     * Keeps register and unregister calls paired, so prepareStateTransitionBroadcastReceiver can
     * be called repeatedly without registering the receiver twice or unregistering one that is not
     * registered.
     */
    private Boolean receiverRegistered = Boolean.FALSE;

    public VPNConnectionStatusFragmentStateManager()
    {
        this.state = new MutableLiveData<>(VPNConnectionStatusFragmentStateEnum.STATE_IDLE);
        // Registers at construction so results broadcast before any screen interaction still reach
        // the state machine.
        prepareStateTransitionBroadcastReceiver(true);
    }

    /**
     * Low-level register or unregister with no duplicate check; it is reached only through
     * prepareStateTransitionBroadcastReceiver, which consults receiverRegistered first.
     */
    private void updateBroadcastRegistration(boolean register) {
        LOG.info(String.format("registerOrUnregisterStateTransitionBroadcastReceiver %s receiver",  register ? "REGISTERING" : "UN-REGISTERING"));
        LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(SavvyConnectApplication.getAppContext());

        if(register) {
            // The action string must match the one put on the Intent in
            // sendStateTransitionBroadcast, or no result is ever delivered.
            broadcastMgr.registerReceiver(this.stateTransitionReceiver,
                    new IntentFilter("com.dalvador.client.ui.fragment.EXECUTE_STATE_TRANSITION"));
        } else {
            broadcastMgr.unregisterReceiver(stateTransitionReceiver);
        }

        LOG.info("registerOrUnregisterStateTransitionBroadcastReceiver DONE");
    }

    /**
     * Allows results from various parts of the application to be processed by the fragment
     */
    public void sendStateTransitionBroadcast(VPNConnectionStatusFragmentStateResultEnum result) {
        LOG.info(String.format("executeNextFragmentState start, sending broadcast to execute state transition, state is '%s', result is '%s'", this.state.getValue(), result));

        Intent intent = new Intent("com.dalvador.client.ui.fragment.EXECUTE_STATE_TRANSITION");
        // The enum is Serializable, so it travels as a Serializable extra; the "result" key must
        // stay in step with what the receiver reads.
        intent.putExtra("result", result);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(SavvyConnectApplication.getAppContext());

        // Re-registers the receiver if it was unregistered, so this broadcast is not dropped; it
        // does nothing when the receiver is already registered.
        this.prepareStateTransitionBroadcastReceiver(true);

        LOG.info(String.format("executeNextFragmentState sending broadcast of result '%s'", result));

        // LocalBroadcastManager.sendBroadcast queues the Intent and delivers it later on the main
        // thread, so the state has not changed yet when this method returns.
        broadcastManager.sendBroadcast(intent);

        LOG.info("executeNextFragmentState end");
    }

    /**
     * Moves the state machine to its next state based on the current state and the given result
     */
    public void executeStateTransition(VPNConnectionStatusFragmentStateResultEnum result){
        LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition processing result '%s'", result));

        // The LiveData starts non-null, so this is reached only after setState(null); until a
        // non-null state is set again, every result is ignored.
        if(this.state.getValue() == null){
            LOG.info("StateTransitionBroadcastReceiver.executeStateTransition sees state NULL, will not execute state machine");
            return;
        }

        // Based on our current state and result passed to us, do the next thing
        switch(this.state.getValue()) {
            // Only RESULT_START leaves idle; any other result is logged and the state stays
            // STATE_IDLE.
            case STATE_IDLE: {
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_START.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_STARTING);

                    LOG.info("StateTransitionBroadcastReceiver.executeStateTransition calling checkIfVPNConnectionConfigReloadIsNeeded");
                } else {
                    LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition ignoring result %s from state %s", result, this.state.getValue()));
                }

                break;
            }

            case STATE_STARTING: {
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_NEED_VPN_CONNECTION_CONFIG.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_GETTING_VPN_CONNECTION_CONFIG);
                } else {
                    LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition ignoring result %s from state %s", result, this.state.getValue()));
                }
                break;
            }

            // A failed fetch moves to asking the user for a refresh, and a successful one moves on
            // to the proxy certificate check.
            case STATE_GETTING_VPN_CONNECTION_CONFIG: {
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_VPN_CONNECTION_CONFIG_REQUEST_FAILED.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_REQUESTING_VPN_CONNECTION_CONFIG_REFRESH_FROM_USER);
                } else
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_GOT_VPN_CONNECTION_CONFIG.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.CHECKING_IF_NEED_PROXY_CERT);
                } else {
                    LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition ignoring result %s from state %s", result, this.state.getValue()));
                }

                break;
            }

            // Retry loop: when the user asks again, RESULT_NEED_VPN_CONNECTION_CONFIG returns to
            // STATE_GETTING_VPN_CONNECTION_CONFIG, for example GETTING, then FAILED to REQUESTING,
            // then NEED back to GETTING.
            case STATE_REQUESTING_VPN_CONNECTION_CONFIG_REFRESH_FROM_USER: {
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_NEED_VPN_CONNECTION_CONFIG.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_GETTING_VPN_CONNECTION_CONFIG);
                } else {
                    LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition ignoring result %s from state %s", result, this.state.getValue()));
                }

                break;
            }

            // Both states accept the same result, so after a cancelled or failed install
            // RESULT_NEED_PROXY_CERT starts the certificate step over again.
            case CHECKING_IF_NEED_PROXY_CERT:
            case STATE_REQUESTING_CERT_INSTALL_AFTER_USER_CANCEL: {
                if (VPNConnectionStatusFragmentStateResultEnum.RESULT_NEED_PROXY_CERT.equals(result))
                {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_GETTING_PROXY_CERT);
                } else {
                    LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition ignoring result %s from state %s", result, this.state.getValue()));
                }

                break;
            }

            // Four outcomes: a screen lock is required first, the install failed or was cancelled,
            // the certificate is available, or the user went to settings to install it by hand.
            case STATE_GETTING_PROXY_CERT: {
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_NEED_SCREEN_LOCK.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_GETTING_SCREEN_LOCK);
                } else
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_CANCELLED_PROXY_CERT_INSTALL.equals(result) ||
                    VPNConnectionStatusFragmentStateResultEnum.RESULT_PROXY_CERT_DOWNLOAD_FAILED.equals(result) ||
                    VPNConnectionStatusFragmentStateResultEnum.RESULT_PROXY_CERT_INSTALL_FAILED.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_REQUESTING_CERT_INSTALL_AFTER_USER_CANCEL);
                } else if (VPNConnectionStatusFragmentStateResultEnum.RESULT_GOT_PROXY_CERT.equals(result) ||
                        VPNConnectionStatusFragmentStateResultEnum.RESULT_PROXY_CERT_ALREADY_INSTALLED.equals(result)) {
                    // Runs before setValue, because setValue notifies active observers at once and
                    // they should see STATE_CHECKING_IF_VPN_IS_PREPARED only after the reload.
                    ProxyCertTrustManager.reloadProxyCert(false);
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_CHECKING_IF_VPN_IS_PREPARED);
                } else if (VPNConnectionStatusFragmentStateResultEnum.RESULT_PROXY_CERT_PAUSED_FOR_USER_INSTALL_VIA_SETTINGS.equals(result)) {
                    LOG.info("StateTransitionBroadcastReceiver.executeStateTransition waiting for user to install cert");
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_PAUSE_FOR_USER_MANUAL_CERT_INSTALL);
                } else {
                    LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition ignoring result %s from state %s", result, this.state.getValue()));
                }

                break;
            }

            // Unlike the other cases, there is no else branch, so any other result is dropped
            // without a log line.
            case STATE_PAUSE_FOR_USER_MANUAL_CERT_INSTALL: {
                if (VPNConnectionStatusFragmentStateResultEnum.RESULT_GOT_PROXY_CERT.equals(result))
                {
                    // Called before the state change, so observers of the new state find the
                    // screen back in the foreground.
                    VPNConnectionStatusFragment.regainForegroundControl();
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_CHECKING_IF_VPN_IS_PREPARED);
                } else if (VPNConnectionStatusFragmentStateResultEnum.RESULT_START.equals(result)) {
                    // RESULT_START here goes straight back to the certificate check and does not
                    // fetch the connection config again.
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.CHECKING_IF_NEED_PROXY_CERT);
                }
                break;
            }

            // Once the lock exists, the flow returns to STATE_GETTING_PROXY_CERT to try the
            // certificate again.
            case STATE_GETTING_SCREEN_LOCK: {
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_GOT_SCREEN_LOCK.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_GETTING_PROXY_CERT);
                } else {
                    LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition ignoring result %s from state %s", result, this.state.getValue()));
                }

                break;
            }

            case STATE_CHECKING_IF_VPN_IS_PREPARED: {
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_VPN_ALREADY_PREPARED.equals(result)) {
                    // The state is set before OpenVPN is started, so observers see
                    // STATE_VPN_ACTIVE first; this path calls startOpenVpnIfNotRunning, while the
                    // paths where the user prepared the VPN call startOpenVpn(false).
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_VPN_ACTIVE);
                    VpnStarter.startOpenVpnIfNotRunning();
                } else
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_VPN_NOT_PREPARED.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_REQUESTING_USER_PREPARE_VPN);
                } else {
                    LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition ignoring result %s from state %s", result, this.state.getValue()));
                }

                break;
            }

            case STATE_REQUESTING_USER_PREPARE_VPN: {
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_REJECTED_VPN_PREPARE_REQUEST.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_RE_REQUESTING_USER_PREPARE_VPN);
                } else
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_PREPARED_VPN.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_VPN_ACTIVE);

                    LOG.info("StateTransitionBroadcastReceiver.executeStateTransition asking VPNLaunchHelper to start openvpn");
                    VpnStarter.startOpenVpn(false);
                } else
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_PAUSED_FOR_USER_TO_DISABLE_ALWAYS_ON_VPN.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_REQUESTING_USER_DISABLE_ALWAYS_ON_VPN);
                } else
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_TAPPED_START_VPN_BUTTON.equals(result)) {
                    // Sets the same state again; LiveData.setValue notifies observers even when
                    // the value is unchanged, so the prepare request is shown again.
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_REQUESTING_USER_PREPARE_VPN);
                }
                else {
                    LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition ignoring result %s from state %s", result, this.state.getValue()));
                }

                break;
            }

            // RESULT_RESUME goes back to asking the user to prepare the VPN, for example once
            // always-on VPN has been dealt with in system settings.
            case STATE_REQUESTING_USER_DISABLE_ALWAYS_ON_VPN: {
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_REJECTED_VPN_PREPARE_REQUEST.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_RE_REQUESTING_USER_PREPARE_VPN);
                } else
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_RESUME.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_REQUESTING_USER_PREPARE_VPN);
                } else
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_PREPARED_VPN.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_VPN_ACTIVE);

                    LOG.info("StateTransitionBroadcastReceiver.executeStateTransition asking VPNLaunchHelper to start openvpn");
                    VpnStarter.startOpenVpn(false);
                }
                else {
                    LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition ignoring result %s from state %s", result, this.state.getValue()));
                }

                break;
            }

            // Waits for an explicit tap; every other result is ignored here.
            case STATE_RE_REQUESTING_USER_PREPARE_VPN: {
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_TAPPED_START_VPN_BUTTON.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_REQUESTING_USER_PREPARE_VPN);
                } else {
                    LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition ignoring result %s from state %s", result, this.state.getValue()));
                }

                break;
            }

            // Picking another server from either state sets STATE_SELECTED_DIFFERENT_VPN_SERVER,
            // and a repeat selection notifies observers again; RESULT_START or a tap on the start
            // button restarts the whole flow from STATE_STARTING.
            case STATE_SELECTED_DIFFERENT_VPN_SERVER:
            case STATE_VPN_ACTIVE: {
                if(VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_SELECTED_DIFFERENT_VPN_SERVER.equals(result)) {
                    LOG.info("StateTransitionBroadcastReceiver.executeStateTransition calling reconnectVPN");
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_SELECTED_DIFFERENT_VPN_SERVER);
                }
                else if (VPNConnectionStatusFragmentStateResultEnum.RESULT_START.equals(result) ||
                        VPNConnectionStatusFragmentStateResultEnum.RESULT_USER_TAPPED_START_VPN_BUTTON.equals(result)) {
                    this.state.setValue(VPNConnectionStatusFragmentStateEnum.STATE_STARTING);
                } else {
                    LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition ignoring result %s from state %s", result, this.state.getValue()));
                }

                break;
            }

            // Any state without a case above ignores every result.
            default: {
                LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition ignoring result %s from state %s", result, this.state.getValue()));
                break;
            }
        }

        LOG.info(String.format("StateTransitionBroadcastReceiver.executeStateTransition end, current state NOW '%s'", this.state.getValue()));
    }

    /**
     * Safe to call repeatedly: true registers only if not yet registered, and false unregisters
     * only if registered.
     */
    public void prepareStateTransitionBroadcastReceiver(boolean register)
    {
        LOG.info(String.format("prepareStateTransitionBroadcastReceiver will %s receiver if%s registered", (register ? "REGISTER" : "UNREGISTER"), (register ?  " NOT" : "")));

        // Creating the receiver lazily also means an unregister call made before any register
        // still has an instance to hand over, although the flag check skips it.
        if(this.stateTransitionReceiver == null)
        {
            this.stateTransitionReceiver = new StateTransitionBroadcastReceiver(this);
        }

        if(register){
            if(!receiverRegistered) {
                LOG.info("prepareStateTransitionBroadcastReceiver registering state transition broadcast receiver");
                this.updateBroadcastRegistration(true);
                receiverRegistered = true;
            }
        }else if(receiverRegistered) {
            LOG.info("prepareStateTransitionBroadcastReceiver un-registering state transition broadcast receiver");
            this.updateBroadcastRegistration(false);
            receiverRegistered = false;
        }

        LOG.info("prepareStateTransitionBroadcastReceiver END");
    }

    /**
     * Listener callback used by the receiver; LocalBroadcastManager delivers on the main thread,
     * which LiveData.setValue in executeStateTransition requires.
     */
    @Override
    public void onStateResult(VPNConnectionStatusFragmentStateResultEnum result) {
        this.executeStateTransition(result);
    }

    /**
     * Sets the state directly and skips the transition table; it must run on the main thread, and
     * passing null makes executeStateTransition ignore results.
     */
    public void setState (VPNConnectionStatusFragmentStateEnum state)
    {
        this.state.setValue(state);
    }

    /**
     * Exposes the state as read-only LiveData, so callers outside this class can only change it
     * through setState or results.
     */
    public LiveData<VPNConnectionStatusFragmentStateEnum> getState() {
        return state;
    }
}
