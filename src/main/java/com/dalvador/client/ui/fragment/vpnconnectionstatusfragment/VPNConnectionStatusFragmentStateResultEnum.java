/*
 * Lists the results that executeStateTransition accepts, and each one carries an int code. The
 * codes are distinct but do not follow declaration order: for example,
 * RESULT_PROXY_CERT_ALREADY_INSTALLED is 65 and sits between 6 and 7.
 */
package com.dalvador.client.ui.fragment.vpnconnectionstatusfragment;

public enum VPNConnectionStatusFragmentStateResultEnum {
    RESULT_START(0),
    RESULT_NEED_VPN_CONNECTION_CONFIG(1),
    RESULT_GOT_VPN_CONNECTION_CONFIG(2),
    RESULT_NEED_PROXY_CERT(3),
    RESULT_NEED_SCREEN_LOCK(4),
    RESULT_GOT_SCREEN_LOCK(5),
    RESULT_GOT_PROXY_CERT(6),
    RESULT_PROXY_CERT_ALREADY_INSTALLED(65),
    RESULT_PROXY_CERT_DOWNLOAD_FAILED(67),
    RESULT_PROXY_CERT_INSTALL_FAILED(68),
    RESULT_PROXY_CERT_PAUSED_FOR_USER_INSTALL_VIA_SETTINGS(69),
    RESULT_USER_CANCELLED_PROXY_CERT_INSTALL(7),
    RESULT_VPN_NOT_PREPARED(8),
    RESULT_VPN_ALREADY_PREPARED(9),
    RESULT_USER_PREPARED_VPN(10),
    RESULT_USER_REJECTED_VPN_PREPARE_REQUEST(11),
    RESULT_VPN_CONNECTION_CONFIG_REQUEST_FAILED(14),
    RESULT_USER_SELECTED_DIFFERENT_VPN_SERVER(15),
    RESULT_USER_TAPPED_START_VPN_BUTTON(16),
    RESULT_PAUSED_FOR_USER_TO_DISABLE_ALWAYS_ON_VPN(17),
    RESULT_RESUME(18);

    /**
     * Package-private and final, set once from the constant's argument; this file never reads it.
     */
    final int level;

    VPNConnectionStatusFragmentStateResultEnum(int level) {
        this.level = level;
    }
}
