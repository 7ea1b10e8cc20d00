/*
 * Fixes the VPN connection config call's name, method, path and reply type. It builds the request
 * from the version, member id and device id, and keeps the version for later reading.
 */
package savvyconnect;

import androidx.annotation.Keep;

import com.dalvador.core.service.ServiceCallEndpoint;
import com.dalvador.core.service.mobile.domain.VPNConnectionConfigResponse;
import com.google.gson.JsonObject;

import app.http2.BodyType;
import app.http2.HttpConnType;

/**
 * The VPN connection configuration of a member's device, for the app version that asks.
 */
@Keep
public class SavvyConnectEndpoint extends ServiceCallEndpoint {
    private final String version;

    public SavvyConnectEndpoint(String version, Integer memberId, String deviceId) {
        super("VPN Connection Config", HttpConnType.POST_JSON, "vpn/connectionConfig", requestJson(version, memberId, deviceId),
                BodyType.JSON_TEXT, VPNConnectionConfigResponse::new);
        // Only the version is kept as a field; the member id and device id exist only in the
        // request JSON.
        this.version = version;
    }

    /**
     * The version parameter is sent under the property name appVersion.
     */
    private static String requestJson(String version, Integer memberId, String deviceId) {
        JsonObject request = new JsonObject();
        request.addProperty("appVersion", version);
        request.addProperty("memberId", memberId);
        request.addProperty("deviceId", deviceId);
        return request.toString();
    }

    public String getVersion() {
        return version;
    }
}
