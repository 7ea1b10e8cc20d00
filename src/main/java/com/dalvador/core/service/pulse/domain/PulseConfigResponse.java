package com.dalvador.core.service.pulse.domain;

import androidx.annotation.Keep;

import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Keeps this class and its members from being removed or renamed when the app is shrunk.
 */
@Keep
public class PulseConfigResponse extends ServiceEndpointData {

	private int pulseConfigUpdateInterval;
	private int pulseInterval;

	public PulseConfigResponse() {
	}

	private PulseConfigResponse(PulseConfigResponse data) {
		copy(data);
	}

	private void copy(PulseConfigResponse data) {
		pulseConfigUpdateInterval = data.pulseConfigUpdateInterval;
		pulseInterval = data.pulseInterval;
	}

	@Override
	public void load(LuthServiceEndpoint endpoint, String requestJsonString, JSONObject response) {
		// Fills this existing instance from a freshly parsed one and overwrites both intervals; a
		// null result from create makes copy throw NullPointerException.
		copy(create(response));
	}

	private static PulseConfigResponse create(JSONObject response) {
		Gson gson = new Gson();
		return gson.fromJson(response.toString(), PulseConfigResponse.class);
	}

	public int getPulseConfigUpdateInterval() {
		return pulseConfigUpdateInterval;
	}

	public int getPulseInterval() {
		return pulseInterval;
	}
}
