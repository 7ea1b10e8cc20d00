/*
 * Endpoint result that keeps the response JSON as received, without parsing it; load ignores the
 * endpoint and request string.
 */
package com.dalvador.core.service.meter.domain;

import androidx.annotation.Keep;

import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;

import org.json.JSONObject;

@Keep
public class MeterReportResponse extends ServiceEndpointData {

    /**
     * Holds whatever load was given, possibly null.
     */
    private JSONObject response;

    public MeterReportResponse() {
        super();
    }

    public JSONObject getResponse() {
        return response;
    }

    @Override
    public void load(LuthServiceEndpoint endpoint, String requestJsonString, JSONObject response) {
        this.response = response;
    }
}
