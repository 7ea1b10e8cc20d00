/*
 * Calls the hibernation configuration endpoint through the shared ServiceEndpointExecutor and
 * unwraps the properties from its response.
 */
package client;

import android.content.Context;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.core.service.ServiceEndpointExecutor;
import com.dalvador.core.service.mobile.domain.HibernationConfigProperties;
import com.dalvador.core.service.mobile.domain.HibernationConfigResponse;

import request.HibernationConfigEndpoint;

/**
 * Client of the hibernation check configuration, on the active environment's mobile service host.
 */
public class HibernationConfigClient extends ServiceEndpointExecutor {

    @Override
    public String getServiceName() {
        return "Hibernation Config";
    }

    @Override
    protected String getBaseUrl(Context context) {
        // This is read on every request, so switching the current environment sends later calls to
        // the new environment's mobile service host.
        return SavvyConnectApplication.getExecutionEnvironmentManager().getCurrentEnvironment().getMobileServiceHost();
    }

    public HibernationConfigProperties getHibernationConfig(String deviceId, int memberId, String os, String osVersion, String appVersion,
                                                            boolean mockService) {
        HibernationConfigEndpoint endpoint = new HibernationConfigEndpoint(deviceId, memberId, os, osVersion, appVersion);
        // The result is cast to HibernationConfigResponse. mockService goes to execute unchanged,
        // and the context comes from the application singleton, not from a caller.
        HibernationConfigResponse response = (HibernationConfigResponse) execute(SavvyConnectApplication.getAppContext(), endpoint, mockService);
        return response.getHibernationConfigProperties();
    }
}
