/*
 * Maps each connection level to a user-facing string taken from app resources. The strings are
 * resolved once at construction through the application context and then served from the map. Some
 * levels share a text: both connecting levels show the same message, and start and unknown both
 * show the initializing message.
 */
package com.dalvador.client.openvpn.core;

import android.content.Context;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;

import java.util.HashMap;

public class VpnStateMessages {
	private HashMap<ConnectionLevel, String> messages = null;

	public VpnStateMessages() {
		// The map is rebuilt in full on every construction, so each instance owns its own copy.
		this.messages = null;
		this.populateMessages();
	}

	/**
	 * Resource strings are read only here, so a locale change after construction does not change
	 * the text getMessage returns.
	 */
	private void populateMessages() {
		Context context = SavvyConnectApplication.getAppContext();
		this.messages = new HashMap<ConnectionLevel, String>();
		this.messages.put(ConnectionLevel.LEVEL_NONETWORK,
				context.getString(R.string.vpn_no_internet_connection));
		this.messages.put(ConnectionLevel.LEVEL_NOTCONNECTED,
				context.getString(R.string.disconnected));
		this.messages.put(ConnectionLevel.LEVEL_AUTH_FAILED,
				context.getString(R.string.vpn_invalid_credentials));
		// A server reply and no reply yet both map to the same connecting text, so the user sees
		// no difference between the two.
		this.messages.put(ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED,
				context.getString(R.string.connecting));
		this.messages.put(ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
				context.getString(R.string.connecting));
		this.messages.put(ConnectionLevel.LEVEL_CONNECTED,
				context.getString(R.string.connected));
		// Start and unknown levels share the initializing text, so an unrecognized level still
		// shows a waiting message rather than nothing.
		this.messages.put(ConnectionLevel.LEVEL_START,
				context.getString(R.string.initializing_please_wait));
		this.messages.put(ConnectionLevel.UNKNOWN_LEVEL,
				context.getString(R.string.initializing_please_wait));
		this.messages.put(ConnectionLevel.LEVEL_PROXY_CERT_NEEDED,
				context.getString(R.string.proxy_certificate_needed));
		this.messages.put(ConnectionLevel.LEVEL_MUST_DESTROY_TUNNEL,
				context.getString(R.string.destroying_tunnel));
		this
				.messages
				.put(
						ConnectionLevel.LEVEL_VPN_CONNECTION_CANCELLED_BY_USER,
						context
								.getString(R.string.state_vpn_connection_cancelled));
		this
				.messages
				.put(
						ConnectionLevel.LEVEL_MUST_USE_SETTINGS_FOR_PROXY_CERT_INSTALL,
						context
								.getString(R.string.must_use_settings_for_cert_install));
		this
				.messages
				.put(
						ConnectionLevel.LEVEL_PROXY_CERT_NEEDS_SECURE_DEVICE,
						context
								.getString(R.string.unable_to_create_secure_connection));
		this.messages.put(ConnectionLevel.LEVEL_DEVICE_ERROR,
				context.getString(R.string.device_error));
		this
				.messages
				.put(
						ConnectionLevel.LEVEL_CONNECTION_CONFIG_UPLOAD_FAILED,
						context
								.getString(R.string.connection_configuration_setup_failed));
		this.messages.put(ConnectionLevel.LEVEL_RESTARTING_VPN,
				context.getString(R.string.restarting_vpn));

		// The paused level uses the user-pause text even when the pause came from screen or
		// network state.
		this.messages.put(ConnectionLevel.LEVEL_VPNPAUSED,
				context.getString(R.string.state_userpause));
	}
	
	/**
	 * Returns null for any level that was never put in the map, and also for a null level, since
	 * HashMap accepts a null key.
	 */
	public String getMessage(ConnectionLevel level) {
		return this.messages.get(level);
	}
}
