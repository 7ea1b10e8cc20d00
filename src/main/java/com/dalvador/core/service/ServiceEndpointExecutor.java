package com.dalvador.core.service;

import android.content.Context;
import android.os.Build;

import app.http2.ApiResponse;
import app.http2.HttpConnType;
import app.http2.HttpConnector;
import app.http2.HttpConnectionException;

import app.time.GzipUtil;

import com.dalvador.client.http.HttpConnStatus;
import com.dalvador.core.service.metrics.ServiceMetricsManager;

import callmetrics.EndpointCallMetrics;

import java.util.Locale;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Perform the work needed to make a call to a server endpoint
 */
public abstract class ServiceEndpointExecutor {

  private static final Logger LOG = LoggerFactory.getLogger(ServiceEndpointExecutor.class);

  public abstract String getServiceName();

  /**
   * Execute the specified endpoint. The endpoint is encapsulated in the LuthServiceEndpoint, and the returned response will be a  ServiceEndpointData.
   *
   * @param endpoint the endpoint representation
   * @param simulateMockResponse if true, simulate a response. if false, do a real service call
   * @return the  ServiceEndpointData from the endpoint.
   */
  public ServiceEndpointData execute(final Context context, final LuthServiceEndpoint endpoint, final boolean simulateMockResponse) {
    // Zero retries means exactly one attempt.
    return executeWithRetries(context, endpoint, simulateMockResponse, 0);
  }

  /**
   * Execute the specified endpoint. The endpoint is encapsulated in the LuthServiceEndpoint, and the returned response will be a  ServiceEndpointData.
   *
   * @param endpoint the endpoint representation
   * @param simulateMockResponse if true, simulate a response. if false, do a real service call
   * @param maxRetries max number of retries to attempt
   * @return the  ServiceEndpointData from the endpoint.
   */
  @SneakyThrows
  public ServiceEndpointData executeWithRetries(final Context context, final LuthServiceEndpoint endpoint, final boolean simulateMockResponse,
      int maxRetries) {
    LOG.info(String.format(Locale.ENGLISH, "executeEndpoint START for endpoint %s with %s retries", endpoint.getClass(), maxRetries));

    final EndpointCallMetrics metrics = new EndpointCallMetrics(getServiceName(), endpoint.getEndpointName());
    metrics.start();

    ServiceEndpointData endpointData = null;
    String requestString = null;
    JSONObject responseJson = null;
    HttpConnectionException httpException = null;
    ApiResponse apiResponse = null;
    int requestByteCount = 0;
    int retryCount = 0;

    // A mock response fills apiResponse, so the network loop below is skipped entirely.
    if (simulateMockResponse) {
      try {
        requestString = endpoint.getRequestJsonString();
        responseJson = endpoint.getMockResponse();
        apiResponse = new ApiResponse(HttpConnStatus.SUCCESS, responseJson);
      } catch (Exception e) {
        // the endpoint may throw a JSONException without declaring it; anything else is passed on
        if (!(e instanceof JSONException)) {
          throw e;
        }
        final String msg = String.format("executeEndpoint exception getting mock response: '%s'", e.getLocalizedMessage());
        httpException = new HttpConnectionException(HttpConnStatus.FAILURE.getConnStatus(), msg);
      }
    } else {
      try {
        // If the request cannot be built, httpException is set, which also skips the network loop.
        requestString = endpoint.getRequestJsonString();
      } catch (Exception e) {
        String msg = String.format("executeEndpoint Exception preparing service request to endpoint '%s': '%s'", endpoint, e.getLocalizedMessage());
        httpException = new HttpConnectionException(HttpConnStatus.FAILURE.getConnStatus(), msg);
      }
    }

    String requestUrl;
    if (apiResponse == null && httpException == null) {

      // Runs at most maxRetries + 1 times; for example, maxRetries of 2 allows three attempts.
      do {

        requestUrl = String.format("%s/%s", getBaseUrl(context), endpoint.getUrl());
        if (requestUrl != null) {

          LOG.info(String.format(Locale.ENGLISH, "executeEndpoint will execute service call to '%s' , attempt=%d", requestUrl, retryCount + 1));

          final HttpConnector connector = new HttpConnector();
          try {
            if (!HttpConnType.POST_JSON_COMPRESSED.equals(endpoint.getConnectionMethod())) {
              apiResponse = connector.connectAndExecuteRequest(context, endpoint.getConnectionMethod(), requestUrl, requestString,
                  endpoint.getResponseType(), 30000, isTargetSdkAbove23(context));
              // This counts the characters of the request string, not encoded bytes.
              requestByteCount = requestString != null ? requestString.length() : 0;
            } else {
              if (requestString == null) {
                String msg = String.format("executeEndpoint unable to execute endpoint %s using connection method %s, because the request body is null",
                    endpoint.getClass(), endpoint.getConnectionMethod().toString());
                LOG.error(msg);
                throw new HttpConnectionException(HttpConnStatus.FAILURE.getConnStatus(), msg);
              } else {
                // Compressed requests get twice the timeout value of plain ones, and the byte
                // count is the gzip output length.
                final byte[] requestBytes = GzipUtil.compress(requestString);
                apiResponse =
                    connector.sendCompressedJson(context, endpoint.getConnectionMethod(), requestUrl, requestBytes, endpoint.getResponseType(), 60000,
                        isTargetSdkAbove23(context));
                requestByteCount = requestBytes != null ? requestBytes.length : 0;
              }
            }
            // a successful attempt clears the failure of an earlier one
            httpException = null;
          } catch (HttpConnectionException e) {
            // Only the latest attempt's exception is kept and thrown.
            httpException = e;
            LOG.error(String.format("executeEndpoint exception from request to '%s': '%s'", requestUrl, httpException.getErrorMessage()));
          }
        }
        retryCount += 1;
        // retry only while the last attempt failed
      } while (retryCount <= maxRetries && httpException != null);
    }

    if (apiResponse != null) {
      try {
        responseJson = apiResponse.getJson();
        // Any failure while building the data object becomes an HttpConnectionException, so
        // callers see one exception type.
        endpointData = endpoint.loadFromServiceCall(requestString, apiResponse.getConnStatus(), responseJson, requestByteCount);
      } catch (Exception e) {
        final String msg = String
            .format("executeEndpoint exception generating service  endpoint datafrom request '%s' and response  '%s': '%s'", requestString,
                responseJson, e.getLocalizedMessage());
        httpException = new HttpConnectionException(HttpConnStatus.FAILURE.getConnStatus(), msg);
      }
    }

    // Metrics are recorded for failures as well, before the throw; with no response, the code and
    // length are reported as 0.
    metrics.setBytesOut(requestByteCount);
    metrics.finish(apiResponse == null ? 0 : apiResponse.getResponseCode(), apiResponse == null ? 0 : apiResponse.getResponseLength(),
        httpException == null);
    ServiceMetricsManager.getInstance().record(metrics);

    if (httpException != null) {
      LOG.info(String.format(Locale.ENGLISH, "executeEndpoint DONE for endpoint %s unable to execute after %d tries", endpoint.getClass(), retryCount));
      throw httpException;
    }

    LOG.info(String.format(Locale.ENGLISH, "executeEndpoint DONE for endpoint %s successful on try %d of %d", endpoint.getClass(), retryCount,
        maxRetries + 1));
    return endpointData;
  }

  private boolean isTargetSdkAbove23(Context context) {
    // Build.VERSION_CODES.M is 23, so this is true for a target SDK of 24 or higher.
    return context.getApplicationContext().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.M;
  }

  protected abstract String getBaseUrl(Context context);
}
