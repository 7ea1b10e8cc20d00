package com.dalvador.client.openvpn.core;

/**
 * How far the VPN connection has come, as the status screen shows it. The OpenVPN states map onto
 * the first levels (see StatusLog.getLevel); the others are the app's own steps and failures.
 */
public enum ConnectionLevel {
    UNKNOWN_LEVEL,
    LEVEL_START,
    LEVEL_RESTARTING_VPN,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTED,
    LEVEL_VPNPAUSED,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    LEVEL_NONETWORK,
    LEVEL_PROXY_CERT_NEEDED,
    LEVEL_PROXY_CERT_NEEDS_SECURE_DEVICE,
    LEVEL_MUST_USE_SETTINGS_FOR_PROXY_CERT_INSTALL,
    LEVEL_VPN_CONNECTION_CANCELLED_BY_USER,
    LEVEL_CONNECTION_CONFIG_UPLOAD_FAILED,
    LEVEL_MUST_DESTROY_TUNNEL,
    LEVEL_DEVICE_ERROR
}
