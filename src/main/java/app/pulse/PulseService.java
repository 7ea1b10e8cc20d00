/*
 * Client for the Pulse service, where the base executor sends each endpoint to the Pulse server
 * host and returns a result that these methods cast to the expected type. requestPulseConfig
 * fetches configuration, and sendPulseReport posts a compressed report for a device and gets
 * registration data back. Both pass the mock flag straight through to the executor.
 */
package app.pulse;

import android.content.Context;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.core.service.ServiceEndpointExecutor;
import com.dalvador.core.service.pulse.endpoint.PulseConfigEndpoint;
import com.dalvador.core.service.pulse.endpoint.PulseReportEndpoint;

import pulse.DeviceRegistrationData;
import pulse.PulseConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side service.
 */
public class PulseService extends ServiceEndpointExecutor {

	private static final Logger LOG = LoggerFactory.getLogger(PulseService.class);


	@Override
	public String getServiceName() {
		return "Pulse";
	}

	@Override
	protected String getBaseUrl(Context context) {
		return SavvyConnectApplication.getExecutionEnvironmentManager().getPulseServerHost();
	}

	public PulseConfig requestPulseConfig(boolean mockService) {
		// Logs either "mocking" or "NOT mocking" depending on the flag.
		LOG.info(String.format("requestPulseConfig, %smocking the service", mockService ? "" : "NOT "));
		
		PulseConfigEndpoint endpoint = new PulseConfigEndpoint();
		PulseConfig result = (PulseConfig) execute(SavvyConnectApplication.getAppContext(), endpoint, mockService);

		LOG.info(String.format("requestPulseConfig returning '%s'", result.toString()));

		return result;
	}

	public DeviceRegistrationData sendPulseReport(String deviceId, String compressedJson, boolean mockService) {
		// A null report counts as length 0 so the log line still formats.
		int compressedLen = (compressedJson == null) ? 0 : compressedJson.length();
		LOG.info(String.format("sendPulseReport for deviceId '%s', report is %s bytes", deviceId, compressedLen));

		// post the data to the cloud
		PulseReportEndpoint endpoint = new PulseReportEndpoint(deviceId, compressedJson);
		// The cast assumes the report endpoint yields DeviceRegistrationData; any other result
		// type throws ClassCastException here.
		DeviceRegistrationData result = (DeviceRegistrationData) execute(SavvyConnectApplication.getAppContext(), endpoint, mockService);

		LOG.info(String.format("sendODMReport returning device registration data '%s'", result.toString()));

		return result;
	}

}
