/*
 * Drives the VPN status screen's pause/resume button and the countdown shown while the VPN is
 * paused. A click reads the current VPN connection level and opens an OK/Cancel dialog. On OK it
 * either asks LuthNetworkService to start a pause, or asks it to resume and then refreshes the
 * fragment's buttons. While paused, enableCountDownTimer starts a one-second CountDownTimer whose
 * ticks post a "reconnect in" text to pauseStatus, which observers read through getPauseStatus.
 * Disabling, cancelling or finishing the timer clears it; the timer is a static field shared by
 * every instance, while pauseStatus belongs to each instance.
 */
package com.dalvador.client.ui.fragment.vpnconnectionstatusfragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.openvpn.core.ConnectionLevel;
import com.dalvador.client.openvpn.core.LuthNetworkService;
import com.dalvador.client.ui.fragment.SimpleDialogFragment;
import com.dalvador.client.ui.fragment.SimpleDialogFragmentResult;
import com.dalvador.client.ui.fragment.VPNConnectionStatusFragment;

import app.vpn.VpnConnectionState;
import app.vpn.VpnStatusReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VPNPauseManager {
    private static final Logger logger = LoggerFactory.getLogger(VPNPauseManager.class);
    /**
     * Static, so one running countdown is shared by all instances; null means no timer runs, and
     * only then can updateCountDownTimer start a new one.
     */
    private static CountDownTimer countDownTimer = null;

    /** Reference variable to encapsulate time the user has left before VPN automatically starts back up */
    private final MutableLiveData<String> pauseStatus = new MutableLiveData<>(null);

    /**
     * Must be called once the fragment's view exists, because binding silently does nothing while
     * getView() returns null.
     */
    public void setupButton(VPNConnectionStatusFragment callingFragment) {
        this.bindPauseResumeButton(callingFragment);
    }

    public LiveData<String> getPauseStatus() {
        return this.pauseStatus;
    }

    /**
     * The button is hidden first and shown again only for the connected and paused levels, with
     * the play icon when paused and the pause icon when connected; any other level leaves it
     * hidden, and a null fragment or view changes nothing.
     */
    public void prepareDisplay(VPNConnectionStatusFragment callingFragment, ConnectionLevel connectionLevel) {
        logger.info("prepareDisplay START");
        final View view = (callingFragment == null) ? null : callingFragment.getView();

        if (view != null) {
            view.findViewById(R.id.pause_resume_vpn_id).setVisibility(View.GONE);
            if(connectionLevel == ConnectionLevel.LEVEL_CONNECTED || connectionLevel == ConnectionLevel.LEVEL_VPNPAUSED) {
                final ImageButton pauseVPN = view.findViewById(R.id.pause_resume_vpn_id);
                pauseVPN.setVisibility(View.VISIBLE);
                pauseVPN.setImageResource((connectionLevel == ConnectionLevel.LEVEL_VPNPAUSED) ? R.drawable.icons8_play_50_white : R.drawable.icons8_pause_50_white);
            }
        }
        logger.info("prepareDisplay DONE");
    }

    public void enableCountDownTimer(VPNConnectionStatusFragment callingFragment) {
        this.updateCountDownTimer(callingFragment, true);
    }

    public void disableCountDownTimer(VPNConnectionStatusFragment callingFragment) {
        this.updateCountDownTimer(callingFragment, false);
    }

    /**
     * Posts null to pauseStatus only when a timer was actually running, so a call with no timer
     * leaves the displayed text as it is.
     */
    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            this.pauseStatus.postValue(null);
        }
    }

    /**
     * Formats the service's remaining pause time as a duration by treating the milliseconds as an
     * instant in UTC; for example 125000 ms formats as 0:02:05, which is then placed into the
     * vpn_will_reconnect_in string.
     */
    public String getReconnectText() {
        final Context appContext = SavvyConnectApplication.getAppContext();

        final SimpleDateFormat sdf = new SimpleDateFormat("H:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        long millisUntilFinished = LuthNetworkService.getPauseTimeRemaining();
        Calendar countDownFromThis = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        countDownFromThis.setTimeInMillis(millisUntilFinished);
        long countDownTimeLeft = countDownFromThis.getTimeInMillis();
        return appContext.getString(R.string.vpn_will_reconnect_in, sdf.format(countDownTimeLeft));
    }

    /**
     * Enabling starts a timer only when none runs and the service reports time left, so zero or
     * negative remaining time starts nothing. Disabling clears pauseStatus before cancelling and
     * drops the static timer reference.
     */
    private void updateCountDownTimer(VPNConnectionStatusFragment callingFragment, boolean bEnable) {
        logger.info(String.format("ensureCountDownTimer BEGIN, bEnable='%s'", bEnable));

        if (bEnable) {
            logger.info("ensureCountDownTimer ensuring countdown timer is active");
            /* Start the counter. */
            final long remainingPauseTime = LuthNetworkService.getPauseTimeRemaining();
            logger.info(String.format("ensureCountDownTimer pause time remaining is '%s' millis", remainingPauseTime));
            if (countDownTimer == null && remainingPauseTime > 0) {
                logger.info(String.format("ensureCountDownTimer will be starting new timer to pause for '%s' millis", remainingPauseTime));

                // The end of the pause is derived as now plus the remaining time; for example
                // 300000 ms remaining gives a date five minutes ahead, which
                // prepareDisplayForPause turns back into a duration.
                final Date currentPauseDate = new Date(Calendar.getInstance().getTimeInMillis() + remainingPauseTime);

                logger.info(String.format("ensureCountDownTimer preparing display for pause until '%s'", currentPauseDate));
                this.prepareDisplayForPause(callingFragment, currentPauseDate);
            } else {
                logger.info("ensureCountDownTimer sees timer is already active");
            }
        } else {
            if (countDownTimer != null) {
                this.pauseStatus.postValue(null);
                countDownTimer.cancel();
                countDownTimer = null;
                logger.info("ensureCountDownTimer sees timer already active");
            }
        }
        logger.info("ensureCountDownTimer END");
    }

    /**
     * Only the positive button starts the pause; the request code and extras are not read.
     */
    private void onPauseDialogResult(int requestCode, int resultCode, Bundle extras) {
        logger.info("promptUserForPauseVPN.onSimpleDataFragmentResult START");
        if (resultCode == SimpleDialogFragmentResult.POSITIVE.getValue()) {
            this.startPauseVPN();
        } else {
            logger.info("promptUserForPauseVPN.onSimpleDataFragmentResult USER CANCELLED pause VPN");
        }
        logger.info("promptUserForPauseVPN.onSimpleDataFragmentResult END");
    }

    private void onResumeDialogResult(VPNConnectionStatusFragment callingFragment, int requestCode, int resultCode, Bundle extras) {
        logger.info("promptUserForResumeVPN.onSimpleDataFragmentResult START");
        if (resultCode == SimpleDialogFragmentResult.POSITIVE.getValue()) {
            this.resumeVPN(callingFragment);
        } else {
            logger.info("promptUserForResumeVPN.onSimpleDataFragmentResult USER CANCELLED pause VPN");
        }
        logger.info("promptUserForResumeVPN.onSimpleDataFragmentResult END");
    }

    /**
     * A null connection state is treated like the paused level, so the click offers to resume
     * rather than to pause.
     */
    private void onPauseResumeClicked(VPNConnectionStatusFragment callingFragment, View view) {
        final VpnConnectionState vpnState = VpnStatusReceiver.getConnectionState().getValue();
        if (vpnState == null || vpnState.getLevel().equals(ConnectionLevel.LEVEL_VPNPAUSED)) {
            this.showResumeDialog(callingFragment);
        } else {
            this.showPauseDialog(callingFragment);
        }
    }

    private void showPauseDialog(VPNConnectionStatusFragment callingFragment) {
        // The five minutes appears only in the message text; the real pause length is whatever
        // LuthNetworkService.startPause applies.
        final int pauseCode = 1;
        final SimpleDialogFragment simpleDataFragment = SimpleDialogFragment.newOkCancelInstance(
                pauseCode,
                "Pause Connection",
                String.format("Pause connection for %s minutes?", 5),
                (requestCode, resultCode, extras) -> this.onPauseDialogResult(requestCode, resultCode, extras));
        simpleDataFragment.show(callingFragment.getParentFragmentManager(), "dialog");
    }

    private void showResumeDialog(VPNConnectionStatusFragment callingFragment) {
        final int resumeCode = 2;
        final SimpleDialogFragment simpleDataFragment = SimpleDialogFragment.newOkCancelInstance(
                resumeCode,
                "Resume Connection",
                "Resume connection immediately?",
                (requestCode, resultCode, extras) -> this.onResumeDialogResult(callingFragment, requestCode, resultCode, extras));
        simpleDataFragment.show(callingFragment.getParentFragmentManager(), "dialog");
    }

    /**
     * Binds nothing when the fragment or the view from getView() is null. Call again once the view
     * exists.
     */
    private void bindPauseResumeButton(VPNConnectionStatusFragment callingFragment) {
        final View view = ((callingFragment == null) ? null : callingFragment.getView());
        if (view != null) {
            final ImageButton pauseVPN = view.findViewById(R.id.pause_resume_vpn_id);
            // The listener captures callingFragment, so the dialogs it opens are shown on that
            // fragment's parent fragment manager.
            pauseVPN.setOnClickListener(v -> this.onPauseResumeClicked(callingFragment, v));
        }
    }

    private void startPauseVPN() {
        logger.info("startPauseVPN START");
        // Only asks the service to pause; the countdown is not started here but by a later
        // enableCountDownTimer call.
        LuthNetworkService.startPause();
        logger.info("startPauseVPN DONE");
    }

    /**
     * Buttons are refreshed before ticking starts. millisInFuture is recomputed from the date, so
     * a date set 300000 ms ahead a few milliseconds earlier yields slightly less than 300000, or
     * roughly 300 ticks at 1000 ms each.
     */
    private void prepareDisplayForPause(VPNConnectionStatusFragment callingFragment, final Date pauseUntilDate) {
        logger.info(String.format("prepareDisplayForPauseVPN until '%s' BEGIN", pauseUntilDate.toString()));
        /* Prepare the display for the paused state. */
        callingFragment.refreshConnectionButtons();
        long millisInFuture = (pauseUntilDate.getTime() - Calendar.getInstance().getTimeInMillis());
        long countDownInterval = 1000;
        logger.info(String.format("startPauseVPN will send %s ticks. one every %s ms", millisInFuture, countDownInterval));
        this.startTicking(millisInFuture, countDownInterval);
        logger.info(String.format("prepareDisplayForPauseVPN until '%s' END", pauseUntilDate));
    }

    private void startTicking(long millisInFuture, long countDownInterval) {
        // The new timer replaces the static reference without cancelling an earlier one;
        // updateCountDownTimer reaches this only when the reference was null.
        countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onFinish() {
                /* Publish the final reconnect text and release the timer. */
                pauseStatus.postValue(getReconnectText());
                // Clearing the reference lets a later enableCountDownTimer start a fresh
                // countdown.
                countDownTimer = null;
            }

            // Each tick ignores millisUntilFinished and reads the service's remaining time through
            // getReconnectText, so the text follows the service's value rather than the timer's.
            @Override
            public void onTick(long millisUntilFinished) {
                /* Display the remaining pause time. */
                pauseStatus.postValue(getReconnectText());
            }
        }.start();
    }

    /**
     * The service is asked to resume before the fragment redraws its buttons; the countdown is not
     * cancelled here.
     */
    private void resumeVPN(VPNConnectionStatusFragment callingFragment) {
        logger.info("resumeVPN START");
        LuthNetworkService.resumeFromPause();
        callingFragment.refreshConnectionButtons();
        logger.info("resumeVPN END");
    }
}
