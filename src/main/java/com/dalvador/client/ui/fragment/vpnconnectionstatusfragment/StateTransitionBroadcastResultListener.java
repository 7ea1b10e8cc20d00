/*
 * Callback that receives the result code of a fragment state transition.
 */
package com.dalvador.client.ui.fragment.vpnconnectionstatusfragment;

public interface StateTransitionBroadcastResultListener {
    void onStateResult(VPNConnectionStatusFragmentStateResultEnum transitionResultCode);
}
