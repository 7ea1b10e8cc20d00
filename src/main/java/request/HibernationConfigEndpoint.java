/*
 * Fixes the name, POST JSON method, relative path and reply type of the hibernation config call. A
 * caller supplies only the device and app details.
 */
package request;

import androidx.annotation.Keep;

import com.dalvador.core.service.ServiceCallEndpoint;
import com.dalvador.core.service.mobile.domain.HibernationConfigResponse;
import com.google.gson.JsonObject;

import app.http2.BodyType;
import app.http2.HttpConnType;

/**
 * The hibernation check configuration of a member's device.
 */
@Keep
public class HibernationConfigEndpoint extends ServiceCallEndpoint {

    public HibernationConfigEndpoint(String deviceId, int memberId, String os, String osVersion, String appVersion) {
        super("Hibernation Config", HttpConnType.POST_JSON, "hibernation/config", requestJson(deviceId, memberId, os, osVersion, appVersion),
                BodyType.JSON_TEXT, HibernationConfigResponse::new);
    }

    /**
     * Builds a flat JSON object with five properties in the order added. memberId is written as a
     * JSON number; the others are strings.
     */
    private static String requestJson(String deviceId, int memberId, String os, String osVersion, String appVersion) {
        JsonObject request = new JsonObject();
        request.addProperty("deviceId", deviceId);
        request.addProperty("memberId", memberId);
        request.addProperty("os", os);
        request.addProperty("osVersion", osVersion);
        request.addProperty("appVersion", appVersion);
        return request.toString();
    }
}
