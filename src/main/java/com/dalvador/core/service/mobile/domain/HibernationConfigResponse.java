/*
 * Turns the whole response object into HibernationConfigProperties by handing its JSON text to
 * Gson.
 */
package com.dalvador.core.service.mobile.domain;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;

import org.json.JSONObject;

@Keep
public class HibernationConfigResponse extends ServiceEndpointData {
    private HibernationConfigProperties hibernationConfigProperties;

    public HibernationConfigProperties getHibernationConfigProperties() {
        return hibernationConfigProperties;
    }

    @Override
    public void load(LuthServiceEndpoint endpoint, String requestContent, JSONObject responseContent) {
        // Keys must match the field names, such as hibernationCheckInterval. Unmatched keys are
        // ignored, and absent ones stay null.
        hibernationConfigProperties = (new Gson()).fromJson(responseContent.toString(), HibernationConfigProperties.class);
    }
}
