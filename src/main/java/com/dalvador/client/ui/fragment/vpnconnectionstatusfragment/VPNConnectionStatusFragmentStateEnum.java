/*
 * Lists the states of the VPN connection status fragment, each paired with a numeric level.
 */
package com.dalvador.client.ui.fragment.vpnconnectionstatusfragment;

public enum VPNConnectionStatusFragmentStateEnum {
    STATE_IDLE(0),
    STATE_STARTING(1),
    STATE_GETTING_VPN_CONNECTION_CONFIG(2),
    CHECKING_IF_NEED_PROXY_CERT(3),
    STATE_GETTING_PROXY_CERT(4),
    STATE_GETTING_SCREEN_LOCK(5),
    STATE_REQUESTING_USER_PREPARE_VPN(6),
    STATE_CHECKING_IF_VPN_IS_PREPARED(8),
    STATE_VPN_ACTIVE(9),

    STATE_REQUESTING_CERT_INSTALL_AFTER_USER_CANCEL(11),
    STATE_REQUESTING_VPN_CONNECTION_CONFIG_REFRESH_FROM_USER(10),

    STATE_RE_REQUESTING_USER_PREPARE_VPN(12),
    STATE_PAUSE_FOR_USER_MANUAL_CERT_INSTALL(13),
    STATE_REQUESTING_USER_DISABLE_ALWAYS_ON_VPN(14),
    STATE_SELECTED_DIFFERENT_VPN_SERVER(15);

    /**
     * level differs from ordinal(): no state has 7, and 11 is declared before 10, so convert by
     * level, not by position.
     */
    final int level;

    VPNConnectionStatusFragmentStateEnum(int level) {
        this.level = level;
    }
}
