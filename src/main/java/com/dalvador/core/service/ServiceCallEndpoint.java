/*
 * Carries everything one call needs in fields fixed at construction. A subclass or caller only
 * passes values to the constructor, and each overridden getter returns its field.
 */
package com.dalvador.core.service;

import androidx.annotation.Keep;

import java.util.function.Supplier;

import app.http2.BodyType;
import app.http2.HttpConnType;

import org.json.JSONObject;

/**
 * An endpoint called with a JSON request at a path under its service's host, whose reply is
 * loaded into the data object the factory makes. There is no mock reply: the empty object given
 * when simulating fails to load.
 */
@Keep
public class ServiceCallEndpoint extends LuthServiceEndpoint {
    private final String endpointName;
    private final HttpConnType connectionMethod;
    /**
     * A path relative to the service host, such as devices/activate, not a full address.
     */
    private final String url;
    private final String requestJson;
    private final BodyType responseType;
    /**
     * Invoked on each createEndpointDataDomainObject call. A constructor reference such as
     * DeviceActivateResponse::new makes a fresh data object every time, so replies are never
     * shared between calls.
     */
    private final Supplier<ServiceEndpointData> dataFactory;

    public ServiceCallEndpoint(String endpointName, HttpConnType connectionMethod, String url, String requestJson,
                               BodyType responseType, Supplier<ServiceEndpointData> dataFactory) {
        this.endpointName = endpointName;
        this.connectionMethod = connectionMethod;
        this.url = url;
        this.requestJson = requestJson;
        this.responseType = responseType;
        this.dataFactory = dataFactory;
    }

    @Override
    protected HttpConnType getConnectionMethod() { return connectionMethod; }

    @Override
    protected String getRequestJsonString() { return requestJson; }

    @Override
    public String getEndpointName() { return endpointName; }

    @Override
    protected JSONObject getMockResponse() { return new JSONObject(); }

    @Override
    protected String getUrl() { return url; }

    @Override
    protected ServiceEndpointData createEndpointDataDomainObject() { return dataFactory.get(); }

    @Override
    protected BodyType getResponseType() { return responseType; }
}
