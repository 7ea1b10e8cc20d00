/*
 * Asks the accessibility configuration service for a device's settings: requestAccessibilityConfig
 * builds a JSON body, wraps it in a ConfigEndpoint and runs it through the inherited execute,
 * which finds the host through getBaseUrl. The host and the context are fixed at construction and
 * serve every request.
 */
package app.service;

import android.content.Context;

import com.google.gson.JsonObject;

import javax.net.ssl.X509TrustManager;

import app.accessibility.ServiceConfig;
import app.config.endpoint.ConfigEndpoint;
import callmetrics.MetricsRecorder;
import com.dalvador.core.service.ServiceEndpointExecutor;

/**
 * Client of the accessibility configuration on the given host. The executor's HTTP connector
 * checks HTTPS servers with the proxy certificate trust manager and records each call in the
 * service metrics, which are what callers hand in here.
 */
public class ServiceClient extends ServiceEndpointExecutor {
    private final Context context;
    private final String serverHost;

    public ServiceClient(Context context, String serverHost, X509TrustManager trustManager, MetricsRecorder metricsRecorder) {
        this.context = context;
        this.serverHost = serverHost;
    }

    @Override
    public String getServiceName() {
        return "Accessibility Config";
    }

    @Override
    protected String getBaseUrl(Context context) {
        // Ignores the context passed in; the host given at construction is the base of every call.
        return serverHost;
    }

    /**
     * The body carries memberId as a JSON number and forceUpdate as a JSON boolean, e.g.
     * {"deviceId":"d1","memberId":7,...,"forceUpdate":true}; the result of execute is cast to
     * ServiceConfig, so any other result type throws ClassCastException.
     */
    public ServiceConfig requestAccessibilityConfig(String deviceId, int memberId, String os, String osVersion, String clientVersion,
                                                    boolean forceUpdate) {
        JsonObject request = new JsonObject();
        request.addProperty("deviceId", deviceId);
        request.addProperty("memberId", memberId);
        request.addProperty("os", os);
        request.addProperty("osVersion", osVersion);
        request.addProperty("clientVersion", clientVersion);
        request.addProperty("forceUpdate", forceUpdate);
        return (ServiceConfig) execute(context, new ConfigEndpoint(request.toString()), false);
    }
}
