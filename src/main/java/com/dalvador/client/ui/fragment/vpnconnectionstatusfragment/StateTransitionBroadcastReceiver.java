package com.dalvador.client.ui.fragment.vpnconnectionstatusfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvador.client.LuthIntentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives state transition results and hands them to a listener
 */
class StateTransitionBroadcastReceiver extends BroadcastReceiver {
    /**
     * Hands each result to the listener, then reports the transition as handled.
     */
    private static final Logger logger = LoggerFactory.getLogger(StateTransitionBroadcastReceiver.class);
    private final StateTransitionBroadcastResultListener listener;

    public StateTransitionBroadcastReceiver(StateTransitionBroadcastResultListener listener) {
        this.listener = listener;
    }

    /**
     * Receives and handles broadcast
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     * @see BroadcastReceiver#onReceive(Context, Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("StateTransitionBroadcastReceiver.onReceive START");
        // The result is null when the extra is missing. A serializable of another type makes the
        // cast throw.
        final VPNConnectionStatusFragmentStateResultEnum result = (VPNConnectionStatusFragmentStateResultEnum)intent.getSerializableExtra("result");
        logger.info(String.format("StateTransitionBroadcastReceiver.onReceive received broadcast with result '%s'", result));
        // The listener runs first. If it throws, onStateTransitionHandled is skipped.
        listener.onStateResult(result);
        LuthIntentService.onStateTransitionHandled();
        logger.info("StateTransitionBroadcastReceiver.onReceive end");
    }
}
