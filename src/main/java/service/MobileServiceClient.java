/*
 * Each call builds a ServiceCallEndpoint with a display name, the POST JSON method, a path under
 * the mobile host, the request's string form and a constructor for the reply type. It then passes
 * that endpoint to the inherited execute, together with the application context and the mock flag,
 * which it forwards unchanged. Where the result is cast, the cast matches the reply type that the
 * factory makes.
 */
package service;

import android.content.Context;

import com.dalvador.client.SavvyConnectApplication;
import com.google.gson.JsonObject;
import com.dalvador.core.service.ServiceEndpointData;
import com.dalvador.core.service.ServiceCallEndpoint;
import com.dalvador.core.service.ServiceEndpointExecutor;
import com.dalvador.core.service.mobile.domain.AppUpgradeNotificationRequest;
import com.dalvador.core.service.mobile.domain.AppUpgradeNotificationResponse;
import com.dalvador.core.service.mobile.domain.DeviceActivateRequest;
import com.dalvador.core.service.mobile.domain.DeviceActivateResponse;
import com.dalvador.core.service.mobile.domain.FeaturePermissionsResponse;
import com.dalvador.core.service.mobile.domain.LogUserInteractionEventRequest;
import com.dalvador.core.service.mobile.domain.LogUserInteractionEventResponse;

import app.http2.BodyType;
import app.http2.HttpConnType;
import app.http2.HttpConnectionException;
import app.interaction.InteractionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the mobile service: device activation, the member's feature permissions, the user
 * interaction event log and the upgrade notice. Calls go to the active environment's mobile service host; a failed call throws
 * HttpConnectionException.
 */
public class MobileServiceClient extends ServiceEndpointExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(MobileServiceClient.class);

    @Override
    public String getServiceName() {
        return "Mobile";
    }

    @Override
    protected String getBaseUrl(Context context) {
        // Read on each call, so switching environment redirects the next request. Paths such as
        // devices/activate are relative to this host.
        return SavvyConnectApplication.getExecutionEnvironmentManager().getCurrentEnvironment().getMobileServiceHost();
    }

    public DeviceActivateResponse activateDevice(String username, String password, boolean mockService) throws HttpConnectionException {
        // Only the username is logged; the password goes into the request body and nowhere else in
        // this method.
        LOG.info(String.format("activateDevice for user '%s'", username));
        ServiceCallEndpoint endpoint = new ServiceCallEndpoint("Device Activate", HttpConnType.POST_JSON, "devices/activate",
                new DeviceActivateRequest(username, password).toString(), BodyType.JSON_TEXT, DeviceActivateResponse::new);
        return (DeviceActivateResponse) execute(SavvyConnectApplication.getAppContext(), endpoint, mockService);
    }

    public LogUserInteractionEventResponse logUserInteractionEvent(Long timestamp, String userInteractionId, String deviceId,
                                                                   InteractionEvent event, String emailAddress, String data,
                                                                   boolean mockService) {
        LogUserInteractionEventRequest request =
                new LogUserInteractionEventRequest(timestamp, userInteractionId, deviceId, event.getValue(), emailAddress, data);
        ServiceCallEndpoint endpoint = new ServiceCallEndpoint("Log User Interaction Event", HttpConnType.POST_JSON, "events/log",
                request.toString(), BodyType.JSON_TEXT, LogUserInteractionEventResponse::new);
        return (LogUserInteractionEventResponse) execute(SavvyConnectApplication.getAppContext(), endpoint, mockService);
    }

    public ServiceEndpointData sendUpgradeNotification(Integer memberId, String deviceId, String appVersion, String mobileCarrier,
                                                       String os, String deviceType, boolean mockService) {
        AppUpgradeNotificationRequest request =
                new AppUpgradeNotificationRequest(memberId, deviceId, appVersion, os, deviceType, mobileCarrier);
        ServiceCallEndpoint endpoint = new ServiceCallEndpoint("App Upgrade Notification", HttpConnType.POST_JSON, "devices/upgrade",
                request.toString(), BodyType.JSON_TEXT, AppUpgradeNotificationResponse::new);
        // Returned without a cast as ServiceEndpointData; a caller that wants
        // AppUpgradeNotificationResponse casts it itself.
        return execute(SavvyConnectApplication.getAppContext(), endpoint, mockService);
    }

    public FeaturePermissionsResponse fetchFeaturePermissions(String deviceId, int memberId, String appVersion, boolean mockService) {
        // Built inline with three properties, with memberId written as a JSON number.
        JsonObject request = new JsonObject();
        request.addProperty("deviceId", deviceId);
        request.addProperty("memberId", memberId);
        request.addProperty("appVersion", appVersion);
        ServiceCallEndpoint endpoint = new ServiceCallEndpoint("Feature Permissions", HttpConnType.POST_JSON, "devices/featurePermissions",
                request.toString(), BodyType.JSON_TEXT, FeaturePermissionsResponse::new);
        return (FeaturePermissionsResponse) execute(SavvyConnectApplication.getAppContext(), endpoint, mockService);
    }
}
