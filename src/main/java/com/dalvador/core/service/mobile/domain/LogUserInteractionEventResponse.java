package com.dalvador.core.service.mobile.domain;

import androidx.annotation.Keep;

import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;

import org.json.JSONObject;

/**
 * Java object to hold the raw JSON response of a log user interaction event call.
 *
 */
@Keep
public class LogUserInteractionEventResponse extends ServiceEndpointData
{
    private JSONObject response = null;

    public LogUserInteractionEventResponse() {}

    public JSONObject getResponse() { return this.response; }

    @Override
    public void load(LuthServiceEndpoint endpoint, String requestJsonString, JSONObject json)
    {
        // Keeps the JSON object as given, without copying or parsing it. getResponse returns null
        // until load has run.
        this.response = json;
    }
}
