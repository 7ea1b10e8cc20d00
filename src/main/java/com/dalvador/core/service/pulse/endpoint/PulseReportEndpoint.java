/*
 * Describes a POST that sends a prebuilt JSON pulse report to pulses/add/ followed by the report
 * id, and expects no response body. Both values come from the two-argument constructor, and
 * getRequestJsonString and getUrl return them as stored.
 */
package com.dalvador.core.service.pulse.endpoint;

import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.ServiceEndpointData;

import app.http2.BodyType;
import app.http2.HttpConnType;

import org.json.JSONException;
import org.json.JSONObject;

import pulse.DeviceRegistrationData;

/**
 * Concrete implementation of {@link LuthServiceEndpoint} to POST
 * pulse reports to the server.
 *
 */
public class PulseReportEndpoint extends LuthServiceEndpoint
{
    private String requestJson = null;
    private String reportId = null;

    public PulseReportEndpoint(String reportId, String requestJson)
    {
        super();
        this.requestJson = requestJson;
        this.reportId = reportId;
    }

    /**
     * Leaves both values null. getUrl then formats the id as the text null, which gives
     * pulses/add/null.
     */
    public PulseReportEndpoint()
    {
        super();
        this.requestJson = null;
        this.reportId = null;
    }

    @Override
    protected ServiceEndpointData createEndpointDataDomainObject() { return new DeviceRegistrationData(); }

    @Override
    protected HttpConnType getConnectionMethod() { return HttpConnType.POST_JSON; }

    @Override
    public String getEndpointName() { return "Pulse Report"; }

    @Override
    protected JSONObject getMockResponse()
    {
        try
        {
            // Any JSONException from parsing this text is rethrown unchanged through
            // throwUnchecked.
            return new JSONObject("TBD");
        }
        catch (JSONException ex)
        {
            throw throwUnchecked(ex);
        }
    }

    @Override
    protected String getRequestJsonString() { return this.requestJson; }

    /**
     * With no response body expected, the DeviceRegistrationData object above has no reply to
     * hold.
     */
    @Override
    protected BodyType getResponseType() { return BodyType.NO_RESPONSE; }

    /**
     * For example, a report id of r42 gives pulses/add/r42.
     */
    @Override
    protected String getUrl() { return String.format("pulses/add/%s", this.reportId); }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
