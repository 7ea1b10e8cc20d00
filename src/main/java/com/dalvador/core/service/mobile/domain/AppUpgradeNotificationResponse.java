package com.dalvador.core.service.mobile.domain;

import androidx.annotation.Keep;

import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;

import org.json.JSONObject;

/**
 * This class holds the response to an app upgrade notification as a raw JSONObject.
 */
@Keep
public class AppUpgradeNotificationResponse extends ServiceEndpointData {
    private JSONObject response;

    public AppUpgradeNotificationResponse() {
    }

    /**
     * Null until load() runs. After that it is the same object that was passed to load().
     */
    public JSONObject getResponse() {
        return response;
    }

    @Override
    public void load(LuthServiceEndpoint endpoint, String requestContent, JSONObject responseContent) {
        this.response = responseContent;
    }
}
