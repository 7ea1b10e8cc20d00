/*
 * Callback that AlwaysOnVpnDetectTask invokes once its VPN permission check succeeds.
 */
package app.vpn;

public interface AlwaysOnVpnListener {

    void onAlwaysOnVpnDisabled();
}
