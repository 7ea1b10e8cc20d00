/*
 * Decides whether the VPN may run by combining three separate gates: network, screen and user
 * pause. The ManagementConsole reads the result through isConnectAllowed, which is true only while
 * all three gates are SHOULDBECONNECTED. Screen-on and connectivity broadcasts move the gates and
 * call pause, resume or networkChange on the console. Losing the network first marks the network
 * gate pending and posts a delayed runnable on the main looper, which pauses only if the gate is
 * still pending when it runs. A user pause keeps its end time in shared preferences, is restored
 * from there at construction, and a Timer posts an automatic resume when the pause expires.
 */
package com.dalvador.client.openvpn.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalvador.client.LuthIntentService;
import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import app.device.PreferenceKey;
import app.interaction.InteractionEvent;
import app.time.PreferenceUtil;
import app.vpn.VpnConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceStateReceiver extends BroadcastReceiver implements StatusLog.ByteCountListener, ManagementConsole.ConnectedStateSource
{


    
    private static final Logger log = LoggerFactory.getLogger(DeviceStateReceiver.class);

    /**
     * Length of the sliding window onTrafficSample keeps, in seconds.
     */
    private int sampleWindowSeconds = 60;
    private long maxByteCount = 65536;

    /**
     * Type of the last connected network as reported by NetworkInfo, or -1 once no active network
     * is seen.
     */
    private int lastNetworkType = -1;
    /**
     * Compared by type and extra info against each new connected network to tell a return to the
     * same network from a real change.
     */
    private NetworkInfo lastConnectedNetwork;
    /**
     * Grace period before a lost network actually pauses the VPN; a reconnect within it can cancel
     * the pending disconnect.
     */
    private final int disconnectDelaySeconds = 20;
    private final Handler disconnectHandler;
    private final Runnable disconnectRunnable;
    private final LinkedList<TimedSample> recentSamples;
    private final ManagementConsole managementConsole;
    /**
     * Length of a user pause, read once when the class is loaded.
     */
    private static final long pauseDurationSeconds = VpnConfigService.getFallbackIntervalSecs();

    private TimerTask autoReconnectTask = null;
    private Timer autoReconnectTimer = null;


    /**
     * Represents the three levels of connected state we maintain separately.
     */
    private enum ConnectState {
        SHOULDBECONNECTED, PENDINGDISCONNECT, DISCONNECTED
    }


    /**
     * The network gate starts closed, so connecting is not allowed until a connectivity change
     * reports a connected network.
     */
    private ConnectState networkConnectState = ConnectState.DISCONNECTED;
    private ConnectState screenConnectState = ConnectState.SHOULDBECONNECTED;
    private ConnectState pauseConnectState = ConnectState.SHOULDBECONNECTED;
    /**
     * Epoch millis at which the user pause ends, shared by all instances because the field is
     * static; the initial -1 reads as no remaining pause.
     */
    private static long pauseEndTime = -1L;

    // Current network state string for display to user.
    private String lastStateMessage = null;



    public DeviceStateReceiver(ManagementConsole managementConsole)
    {
        super();

        log.info("DeviceStateReceiver constructor START");

        this.recentSamples = new LinkedList<TimedSample>();
        // The console must be assigned before the restore below, because restoring an active pause
        // calls managementConsole.pause.
        this.managementConsole = managementConsole;


        restorePauseFromPreferences();


        managementConsole.setConnectedStateSource(this);
        // Bound to the main looper, so delayed disconnects and timer-driven resumes run on the
        // main thread, where the gates are read and changed.
        this.disconnectHandler = new Handler(Looper.getMainLooper());
        // Created once and kept, so removeCallbacks can find the exact instance that was posted.
        this.disconnectRunnable = createDisconnectRunnable();

        log.info("DeviceStateReceiver constructor DONE");
    }


    private Runnable createDisconnectRunnable()
    {
        return this::disconnectIfPending;
    }





    /**
     * Returns null both when the connectivity service is missing and when there is no active
     * network; callers treat null as no network.
     */
    private NetworkInfo getCurrentNetworkInfo()
    {
        ConnectivityManager cm =
                (ConnectivityManager)SavvyConnectApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null)
            return cm.getActiveNetworkInfo();

        return null;
    }



    /**
     * PENDINGDISCONNECT counts as blocked here, so a gate that is still waiting on its delay
     * already stops connecting.
     */
    private boolean shouldBeConnected()
    {
        return screenConnectState == ConnectState.SHOULDBECONNECTED && pauseConnectState == ConnectState.SHOULDBECONNECTED && networkConnectState == ConnectState.SHOULDBECONNECTED;
    }


    /**
     * Two nulls count as equal, so two networks that both lack extra info still match.
     */
    private static boolean equalsNullSafe(Object target, Object value) {
        return (target == null ? value == null : target.equals(value));
    }



    /**
     * An end time at or before now schedules nothing. Any earlier task is cancelled first, so at
     * most one auto-resume is pending. The task runs on the Timer's own thread and hands the
     * resume to the main thread, where the gates are changed.
     */
    private void scheduleAutoReconnect(long timeToReconnectAt) {
        log.info(String.format("autoReconnectAt START for pause until '%s'", new Date(timeToReconnectAt)));
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        // For example, an end time of 10:05:00 checked at 10:00:00 gives a delay of 300,000 ms.
        long delayMillis = timeToReconnectAt - currentTimeMillis;

        log.info(String.format("autoReconnectAt will start thread in '%s' millis", delayMillis));

        if (delayMillis > 0) {
            this.cancelAutoReconnectTimer();

            autoReconnectTask = new TimerTask() {
                @Override
                public void run() {
                    log.info("autoReconnectAt reconnectTimerTask.run requesting user pause");
                    disconnectHandler.post(() -> requestUserPause(false));
                }
            };

            log.info(String.format("autoReconnectAt scheduling auto reconnect timer task after delay of '%s' millis", delayMillis));
            autoReconnectTimer = new Timer();
            autoReconnectTimer.schedule(autoReconnectTask, delayMillis);

        }

        log.info(String.format("autoReconnectAt DONE for pause until '%s'", new Date(timeToReconnectAt)));
    }


    /**
     * Does nothing when nothing is scheduled. Cancelling the Timer also ends its background
     * thread, so each pause leaves at most one timer thread alive.
     */
    private void cancelAutoReconnectTimer() {
        log.info("cancelAutoReconnectTimerTask START");

        if (autoReconnectTask != null) {
            log.info("cancelAutoReconnectTimerTask cancelling active auto reconnect timer task");
            autoReconnectTask.cancel();
            autoReconnectTask = null;
        }
        if (autoReconnectTimer != null) {
            autoReconnectTimer.cancel();
            autoReconnectTimer = null;
        }

        log.info("cancelAutoReconnectTimerTask DONE");
    }


    /**
     * Picks the reason in a fixed priority: user pause, then screen off, then no network. When no
     * gate is DISCONNECTED, for example when one is only pending, it falls back to userPause.
     */
    private ManagementConsole.PauseReason getPauseReason()
    {
        if (pauseConnectState == ConnectState.DISCONNECTED)
            return ManagementConsole.PauseReason.userPause;
        if (screenConnectState == ConnectState.DISCONNECTED)
            return ManagementConsole.PauseReason.screenOff;
        if (networkConnectState == ConnectState.DISCONNECTED)
            return ManagementConsole.PauseReason.noNetwork;
        else
            return ManagementConsole.PauseReason.userPause;
    }



    /**
     * The stored value is epoch millis written as a decimal string. A missing key leaves 0, which
     * is in the past, so only a stored end time that is still in the future re-enters the pause
     * and re-arms the auto-resume timer.
     */
    private void restorePauseFromPreferences() {
        log.info("initVPNPause BEGIN");

        String vpnPauseIntervalEndTimeString = PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.SHARED_PREFERENCES_KEY_VPN_PAUSE_INTERVAL_END_TIME, null);
        log.info(String.format("initVPNPause got pause until string from shared preferences: '%s'", vpnPauseIntervalEndTimeString));

        long vpnPauseIntervalEndTime = 0L;
        if (vpnPauseIntervalEndTimeString != null) {
            vpnPauseIntervalEndTime = Long.parseLong(vpnPauseIntervalEndTimeString);
            log.info(String.format("initVPNPause generated pause until long: '%s'", vpnPauseIntervalEndTime));
        }

        if (vpnPauseIntervalEndTime  > Calendar.getInstance().getTimeInMillis()) {
            log.info(String.format("initVPNPause calling pause to pause until: '%s'", vpnPauseIntervalEndTime));
            pauseUntil(ManagementConsole.PauseReason.userPause, vpnPauseIntervalEndTime);
        }
        else {
            log.info("initVPNPause not pausing");
        }

        log.info("initVPNPause END");
    }




    /**
     * Runs from the handler after the grace delay. If the network came back in the meantime the
     * gate is no longer pending and nothing happens; otherwise the network gate closes, a pending
     * screen gate is closed along with it, and the console pauses with the highest-priority
     * reason.
     */
    private void disconnectIfPending()
    {
        log.info("getPauseForNetworkDisconnectRunnable START");

        if (networkConnectState != ConnectState.PENDINGDISCONNECT) {
            log.info(String.format("getPauseForNetworkDisconnectRunnable sees network connectState is '%s', WILL NOT DISCONNECT", networkConnectState));
            return;
        }

        log.info("getPauseForNetworkDisconnectRunnable setting network connectState to DISCONNECTED state");

        networkConnectState = ConnectState.DISCONNECTED;
        if (screenConnectState == ConnectState.PENDINGDISCONNECT) {
            log.info("getPauseForNetworkDisconnectRunnable setting screen connectState to DISCONNECTED state");
            screenConnectState = ConnectState.DISCONNECTED;
        }

        this.requestConsolePause(getPauseReason());

        log.info("getPauseForNetworkDisconnectRunnable DONE");
    }




    private void pauseUntil(ManagementConsole.PauseReason pauseReason, long pauseUntilEpochMillis) {
        log.info("pauseUntil START");

       pauseConnectState = ConnectState.DISCONNECTED;
       this.requestConsolePause(pauseReason);
       // Set before scheduling, because the timer delay is computed from this end time.
       pauseEndTime = pauseUntilEpochMillis;
       scheduleAutoReconnect(pauseEndTime);

       log.info("pauseUntil DONE");
    }



    /**
     * Cancels every pending post of the disconnect runnable. The API-level checks exist only
     * because Handler.hasCallbacks needs API 29, and that result is used only for logging.
     */
    private void removeDisconnectCallbacks() {
        log.info("removeDisconnectHandlerCallbacks START");

        if (this.disconnectHandler == null) {
            log.info("removeDisconnectHandlerCallbacks sees there is no disconnect handler, will do nothing");
        }
        else {
            StringBuilder logBeforeRemoveBuilder = new StringBuilder("removeDisconnectHandlerCallbacks BEFORE removing callbacks from disconnect handler");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                logBeforeRemoveBuilder.append(String.format(" it currently %s callbacks", this.disconnectHandler.hasCallbacks(this.disconnectRunnable) ? "HAS" : "DOES NOT HAVE"));
            }

            log.info(logBeforeRemoveBuilder.toString());

            this.disconnectHandler.removeCallbacks(this.disconnectRunnable);

            StringBuilder logAfterRemoveBuilder = new StringBuilder("removeDisconnectHandlerCallbacks AFTER removing callbacks from disconnect handler");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                logAfterRemoveBuilder.append(String.format(" it currently %s callbacks", !this.disconnectHandler.hasCallbacks(this.disconnectRunnable) ? "DOES NOT HAVE" : "HAS"));
            }

            log.info(logAfterRemoveBuilder.toString());
        }

        log.info("removeDisconnectHandlerCallbacks DONE");
    }






    private void requestConsolePause(ManagementConsole.PauseReason pauseReason) {
        log.info(String.format("requestManagementConsolePause START for reason '%s'", pauseReason));
        this.managementConsole.pause(pauseReason);
        log.info(String.format("requestManagementConsolePause DONE for reason '%s'", pauseReason));
    }



    /**
     * Keeps a sliding window of recent traffic samples while the screen state is pending disconnect.
     */
    @Override
    public void onTrafficSample(long in, long out, long diffIn, long diffOut)
    {
        if (screenConnectState != ConnectState.PENDINGDISCONNECT)
            return;

        // Stores the combined in and out delta for this sample.
        recentSamples.add(new TimedSample(System.currentTimeMillis(), diffIn + diffOut));

        // Drops samples at or older than the window; with a 60 s window at time 100,000 ms, every
        // sample stamped 40,000 ms or earlier goes.
        while (recentSamples.getFirst().timestampMillis <= System.currentTimeMillis() - sampleWindowSeconds*1000L) {
            recentSamples.removeFirst();
        }


        long byteCount = 0;
        for (TimedSample s : recentSamples) {
            byteCount += s.byteCount;
        }


    }


    /**
     * Reacts to the active network: on a CONNECTED network it reopens the network gate and either
     * cancels a pending disconnect or resumes or reports the change to the console. On no network
     * it starts the delayed disconnect. A non-null network in any other state changes no gate.
     */
    public void onNetworkStateChange() {
        log.info("networkStateChange START");

        NetworkInfo currentNetworkInfo = getCurrentNetworkInfo();


        log.info(String.format("networkStateChange got current network info: '%s'", currentNetworkInfo == null ? "null" : currentNetworkInfo.toString()));
        String netstatestring = "null";
        // When this preference is false, losing the network leaves the network gate untouched, so
        // no delayed pause is scheduled.
        boolean reconnectOnNetworkChange = PreferenceManager.getDefaultSharedPreferences(SavvyConnectApplication.getAppContext()).getBoolean("netchangereconnect", true);


        if (currentNetworkInfo == null) {
            netstatestring = "not connected";
        }
        else
        {
            String subtypename = currentNetworkInfo.getSubtypeName();
            if (subtypename == null) subtypename = "";

            String networkExtraInfo = currentNetworkInfo.getExtraInfo();
            if (networkExtraInfo == null) networkExtraInfo = "";

            // Arguments are reordered as state, subtype, type, then extra info; for example
            // CONNECTED, LTE, MOBILE and empty extra info give "CONNECTED LTE to MOBILE ".
            netstatestring = String.format("%2$s %4$s to %1$s %3$s", currentNetworkInfo.getTypeName(), currentNetworkInfo.getDetailedState(), networkExtraInfo, subtypename);
        }

        log.info(String.format("networkStateChange generated netstatestring '%s'", netstatestring));

        if (currentNetworkInfo != null && currentNetworkInfo.getState() == NetworkInfo.State.CONNECTED)
        {
            log.info("networkStateChange sees active network is connected");
            int networkType = currentNetworkInfo.getType();

            log.info(String.format("networkStateChange sees active network type is '%s'", networkType));

            // Captured before the gate is reset on the next step, since the branches below depend
            // on the earlier state.
            boolean pendingDisconnectStateChange = this.networkConnectState == ConnectState.PENDINGDISCONNECT;
            log.info(String.format("networkStateChange sees we %s currently pending disconnect", pendingDisconnectStateChange ? "ARE" : "ARE NOT"));

            this.networkConnectState = ConnectState.SHOULDBECONNECTED;

            log.info(String.format("networkStateChange checking if we're on same network, comparing last connected network '%s' to currently active network '%s'", this.lastConnectedNetwork != null ? this.lastConnectedNetwork.toString() : "null", currentNetworkInfo.toString()));

            boolean sameNetwork = lastConnectedNetwork != null && lastConnectedNetwork.getType() == currentNetworkInfo.getType() && equalsNullSafe(lastConnectedNetwork.getExtraInfo(), currentNetworkInfo.getExtraInfo());


            log.info(String.format("networkStateChange sees we %s on same network as before", sameNetwork ? "ARE" : "ARE NOT"));

            // Back on the same network within the grace delay: the pending disconnect is dropped
            // and the console is told it is the same network. lastConnectedNetwork is deliberately
            // not updated because it already matches.
            if (pendingDisconnectStateChange && sameNetwork) {
                log.info("networkStateChange sees we are pending disconnect on same network, removing callbacks and telling management console about network change, so it re-protects the sockets, just to be sure");
                removeDisconnectCallbacks();
                managementConsole.networkChange(true);
                
            }
            else {
                log.info("networkStateChange sees we are either not pending disconnect or not on same network as before");


                // On a real change, a screen gate that is still pending is closed for good.
                if (screenConnectState == ConnectState.PENDINGDISCONNECT)
                {
                    screenConnectState = ConnectState.DISCONNECTED;
                }

                if (shouldBeConnected()) {
                    log.info("networkStateChange sees we should be connected");
                    removeDisconnectCallbacks();

                    // Not pending and on the same network, the console simply resumes. Otherwise
                    // it gets networkChange with the same-network flag; for example, moving from
                    // Wi-Fi to mobile sends networkChange(false).
                    if ((!pendingDisconnectStateChange) && sameNetwork) {
                        log.info("networkStateChange sees we are not pending disconnect or connecting to same network as before, so asking management console to resume");
                        managementConsole.resume(false);
                    }
                    else {
                        log.info("networkStateChange sees we are pending disconnect OR not on same network, so telling management console about network change");
                        managementConsole.networkChange(sameNetwork);
                    }
                }


                // Recorded even while another gate blocks connecting, so the next comparison is
                // made against this network.
                lastNetworkType = networkType;
                lastConnectedNetwork = currentNetworkInfo;
            }
        }
        else if (currentNetworkInfo == null)
        {
            log.info("networkStateChange sees there is NO active network");
            lastNetworkType = -1;

            if (reconnectOnNetworkChange) {
                networkConnectState = ConnectState.PENDINGDISCONNECT;

                log.info(String.format("networkStateChange is scheduling NetworkDisconnectRunnable to be run in %s seconds", disconnectDelaySeconds));
                // Posts the disconnect for 20 × 1000 = 20,000 ms later. Repeated losses can post
                // it more than once, but removeDisconnectCallbacks removes every pending copy.
                disconnectHandler.postDelayed(disconnectRunnable, disconnectDelaySeconds * 1000);
            }
        }

        log.info(String.format("networkStateChange now sees lastNetwork is now '%s'", lastNetworkType));
        log.info(String.format("networkStateChange now sees lastConnectedNetwork is now '%s'", lastConnectedNetwork));

        // Writes to the status log only when the text differs from the last one, so repeated
        // broadcasts for the same state are not logged again.
        if (!netstatestring.equals(lastStateMessage)) {
            log.info(String.format("networkStateChange thinks state has changed from '%s' to '%s', so is logging to console", lastStateMessage, netstatestring));
            StatusLog.logInfo(R.string.netstatus, netstatestring);
        }

        lastStateMessage = netstatestring;
        log.info(String.format("networkStateChange DONE, last state message is now '%s' and network state is '%s'", netstatestring, networkConnectState));
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        log.info(String.format("onReceive START for intent action '%s'", intent.getAction()));

        if (intent.getAction() == null) {
            log.info("onReceive cannot process intent with NULL action");
        }
        else {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:

                    log.info("onReceive user is present");

                    // Captured before the screen gate opens, so a resume is sent only when this
                    // change is what made connecting allowed.
                    boolean wasConnectAllowed = shouldBeConnected();

                    screenConnectState = ConnectState.SHOULDBECONNECTED;
                    removeDisconnectCallbacks();

                    if(shouldBeConnected() != wasConnectAllowed) {
                        managementConsole.resume(false);
                    }
                    else {
                        // Still blocked by another gate: the console's reason is refreshed, since
                        // the screen is no longer one of the causes.
                        if (!shouldBeConnected()) {
                            managementConsole.updatePauseReason(getPauseReason());
                        }
                    }

                    break;

                // Screen off changes no gate in this receiver.
                case Intent.ACTION_SCREEN_OFF:
                    break;

                case ConnectivityManager.CONNECTIVITY_ACTION:
                    onNetworkStateChange();
                    // Connectivity changes are also forwarded to LuthIntentService after the gates
                    // are updated.
                    LuthIntentService.onConnectivityChange();
                    break;

                default:
                    log.info(String.format("onReceive doing nothing for intent action '%s'", intent.getAction()));
            }
        }

        log.info(String.format("onReceive DONE for intent action '%s'", intent.getAction()));
    }


    /**
     * One traffic sample, stamped with wall-clock millis and holding the combined byte delta.
     */
    private static class TimedSample {
        private final long timestampMillis;
        private final long byteCount;

        private TimedSample(long timestampMillis, long byteCount) {
            this.timestampMillis = timestampMillis;
            this.byteCount = byteCount;
        }
    }




    /**
     * Either requests a full reconnect, or a full pause, based on truth value
     * @param requestPause request a PAUSE if true, or a reconnect (resume) operation if false
     */
    public void requestUserPause(boolean requestPause) {
        log.info("userPause START");

        if (requestPause) {
            log.info("userPause sees request is for a PAUSE");
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.VPN_PAUSED_BY_USER,"");
            // The pause ends at now plus the configured duration; for example, a 300 s duration
            // gives now + 300,000 ms.
            long pauseUntilEpochMillis = Calendar.getInstance().getTimeInMillis() + (pauseDurationSeconds * 1000);
            log.info(String.format("userPause requesting pause until epoch millis '%s'", pauseUntilEpochMillis));
            pauseUntil(ManagementConsole.PauseReason.userPause, pauseUntilEpochMillis);
        }
        else {
            log.info("userPause sees request is for a RESUME FROM PAUSE");
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.VPN_RESUMED_BY_USER,"");

            // Resuming moves the end time to now, so the remaining pause reads 0.
            pauseEndTime = Calendar.getInstance().getTimeInMillis();
            log.info(String.format("userPause resetting pause interval end time to NOW, which is epoch millis '%s'", pauseEndTime));

            boolean wasConnectAllowed = shouldBeConnected();

            log.info(String.format("userPause sees we %s connected", wasConnectAllowed ? "WERE" : "WERE NOT"));

            pauseConnectState = ConnectState.SHOULDBECONNECTED;

            // A forced resume is sent only when this call opened the last closed gate, and the now
            // pointless auto-resume timer is cancelled along with it.
            if (shouldBeConnected() && !wasConnectAllowed) {
                log.info("userPause requesting management console perform a forced resume");
                this.managementConsole.resume(true);

                log.info("userPause requesting auto reconnect timer task be cancelled");
                cancelAutoReconnectTimer();
            }

            // When another gate still blocks, the console is paused again with that gate's reason,
            // because user pause no longer applies.
            if (!shouldBeConnected()) {
                log.info(String.format("userPause sees we should not be connected, requesting management console pause the VPN for reason '%s'", getPauseReason()));
                this.requestConsolePause(getPauseReason());
            }
        }


        // Saved in both branches. After a resume the saved time is now, which is not in the
        // future, so a restart will not restore the pause.
        PreferenceUtil.setString(SavvyConnectApplication.getAppContext(), PreferenceKey.SHARED_PREFERENCES_KEY_VPN_PAUSE_INTERVAL_END_TIME, Long.toString(pauseEndTime));

        log.info("userPause DONE");
    }



    @Override
    public boolean isConnectAllowed() {
        return this.shouldBeConnected();
    }


    /**
     * Never negative: a past end time, or the initial -1, reads as 0.
     */
    public long getRemainingPauseMillis() {
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        long remainingPauseMillis = this.pauseEndTime - currentTimeMillis;
        return remainingPauseMillis >= 0 ? remainingPauseMillis : 0;
    }


    /**
     * Reflects only the user-pause gate; a pause caused by screen or network state returns false.
     */
    public boolean isPaused() {
        return this.pauseConnectState == ConnectState.DISCONNECTED;
    }
}
