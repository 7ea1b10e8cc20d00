/*
 * Describes a GET request to the relative URL androidConfigs whose JSON text reply is loaded into
 * a new PulseConfig. The base LuthServiceEndpoint calls these overrides. getMockResponse supplies
 * a canned reply parsed from a constant, and any parse failure there is rethrown unchanged as an
 * undeclared checked exception.
 */
package com.dalvador.core.service.pulse.endpoint;

import androidx.annotation.Keep;

import app.http2.BodyType;
import app.http2.HttpConnType;

import com.google.gson.Gson;
import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;

import org.json.JSONException;
import org.json.JSONObject;

import pulse.PulseConfig;

/**
 * Concrete implementation of {@link LuthServiceEndpoint} to get the
 * {@link PulseConfig} details.
 *
 */
@Keep
public class PulseConfigEndpoint extends LuthServiceEndpoint
{
    private static final String MOCK_RESPONSE_CONFIG = "TBD";

    @Override
    protected String getRequestJsonString()
    {
        // The request body is the Gson JSON of a freshly built endpoint, so it reflects only that
        // new object's serializable fields and not this instance's state.
        PulseConfigEndpoint endpt = new PulseConfigEndpoint();
        Gson gson = new Gson();

        return gson.toJson(endpt);
    }

    @Override
    protected ServiceEndpointData createEndpointDataDomainObject()
    {
        // A new domain object is created on each call, so each response fills its own PulseConfig.
        return new PulseConfig();
    }

    @Override
    protected HttpConnType getConnectionMethod() { return HttpConnType.GET_JSON; }

    @Override
    public String getEndpointName() { return "Pulse Config"; }

    @Override
    protected JSONObject getMockResponse()
    {
        try
        {
            // Any JSONException from parsing this constant propagates unchanged through
            // throwUnchecked.
            return new JSONObject(PulseConfigEndpoint.MOCK_RESPONSE_CONFIG);
        }
        catch (JSONException ex)
        {
            throw throwUnchecked(ex);
        }
    }

    @Override
    protected BodyType getResponseType() { return BodyType.JSON_TEXT; }

    @Override
    protected String getUrl() { return "androidConfigs"; }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
