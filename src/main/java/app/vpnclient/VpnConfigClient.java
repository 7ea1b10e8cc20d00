/*
 * Fetches the VPN connection configuration through the shared service executor; the base URL is
 * read from the current environment on each request, so switching environments redirects the next
 * fetch without a new client.
 */
package app.vpnclient;

import android.content.Context;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.core.service.ServiceEndpointExecutor;
import com.dalvador.core.service.mobile.domain.VPNConnectionConfigResponse;

import savvyconnect.SavvyConnectEndpoint;

/**
 * Client of the VPN connection configuration, on the active environment's mobile service host.
 */
public class VpnConfigClient extends ServiceEndpointExecutor {

    @Override
    public String getServiceName() {
        return "VPN Config";
    }

    @Override
    protected String getBaseUrl(Context context) {
        return SavvyConnectApplication.getExecutionEnvironmentManager().getCurrentEnvironment().getMobileServiceHost();
    }

    public VPNConnectionConfigResponse fetchVpnConnectionConfig(String version, int memberId, String deviceId, boolean mockService) {
        SavvyConnectEndpoint endpoint = new SavvyConnectEndpoint(version, memberId, deviceId);
        // The result of execute is cast to the response type, so any other type throws
        // ClassCastException; mockService is passed through unchanged.
        return (VPNConnectionConfigResponse) execute(SavvyConnectApplication.getAppContext(), endpoint, mockService);
    }
}
