/*
 * Base for the parsed result of one endpoint call: the five-argument load keeps the connection
 * status and bytes sent, then passes the response JSON to the subclass's own load.
 */
package com.dalvador.core.service;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.dalvador.client.http.HttpConnStatus;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public abstract class ServiceEndpointData {

  private HttpConnStatus responseStatus;

  private int bytesSent;

  /**
   * Sets the status and byte count first, then delegates to the subclass load.
   */
  public void load(final LuthServiceEndpoint endpoint, final String requestJsonString, final HttpConnStatus responseStatus, JSONObject response,
      int bytesSent) {
    this.bytesSent = bytesSent;
    this.responseStatus = responseStatus;
    this.load(endpoint, requestJsonString, response);
  }

  public abstract void load(final LuthServiceEndpoint endpoint, final String requestJsonString, final JSONObject response);

  /**
   * Gson serializes by runtime class, so subclass fields appear alongside these two.
   */
  public JSONObject toJsonObject() throws JSONException {
    String json = new Gson().toJson(this);
    return new JSONObject(json);
  }

  @Override public String toString() {
    return new Gson().toJson(this);
  }

  public int getBytesSent() {
    return bytesSent;
  }

  public HttpConnStatus getResponseStatus() {
    return responseStatus;
  }

}
