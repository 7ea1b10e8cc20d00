package com.dalvador.core.service;

import androidx.annotation.Keep;

import app.http2.BodyType;
import app.http2.HttpConnType;

import com.dalvador.client.http.HttpConnStatus;

import org.json.JSONObject;

/**
 * Base class which represents a web service endpoint that can be executed via a ServiceEndpointExecutor
 */
@Keep
public abstract class LuthServiceEndpoint {

  /**
   * POST_JSON_COMPRESSED makes the executor gzip the request body and send it with the longer
   * timeout; any other type is sent as plain text.
   */
  protected abstract HttpConnType getConnectionMethod();

  /**
   * Request JSON to be used by the service
   *
   * @return request JSON
   */
  protected abstract String getRequestJsonString();

  /**
   * Name of the endpoint
   *
   * @return String name
   */
  public abstract String getEndpointName();

  /**
   * Builds a new data object through the subclass factory, then loads status, byte count and
   * response into it before returning it.
   */
  public ServiceEndpointData loadFromServiceCall(final String requestJsonString, final HttpConnStatus connStatus,
      final JSONObject response, final int bytesSent) {

    final ServiceEndpointData endpointData = createEndpointDataDomainObject();
    endpointData.load(this, requestJsonString, connStatus, response, bytesSent);

    return endpointData;
  }

  /**
   * Read only when simulating; a JSONException thrown here turns into a failed call.
   */
  protected abstract JSONObject getMockResponse();

  /**
   * Endpoint to use for the execution
   *
   * @return url
   */
  protected abstract String getUrl();

  /**
   * Subclasses implement this to hand off the object construction for the endpoint type. This is needed because ServiceEndpointData is abstract
   *
   * @return an instance of a class extending ServiceEndpointData
   */
  protected abstract ServiceEndpointData createEndpointDataDomainObject();

  protected abstract BodyType getResponseType();
}
