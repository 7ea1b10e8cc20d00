/*
 * Fixed value of one VPN connection state passed through the status receiver; toString joins the
 * fields with slashes, so level X, reason R and no details print as X/R/null.
 */
package app.vpn;

import com.dalvador.client.openvpn.core.ConnectionLevel;

/**
 * One state of the VPN connection: its level, the reason (an OpenVPN state name or one of the
 * app's own keys, which the status screen turns into a message) and free-text details.
 */
public class VpnConnectionState {
    private final ConnectionLevel level;
    private final String reason;
    private final String details;

    public VpnConnectionState(ConnectionLevel level, String reason, String details) {
        this.level = level;
        this.reason = reason;
        this.details = details;
    }

    public ConnectionLevel getLevel() {
        return level;
    }

    public String getReason() {
        return reason;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return String.format("%s/%s/%s", level, reason, details);
    }
}
