package com.dalvador.core.service.metrics;

import android.content.Context;

import androidx.annotation.Keep;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;

import callmetrics.EndpointCallMetrics;

import java.util.LinkedHashMap;

/**
 * The ServiceEndpointMetrics class records summary data about a single endpoint of a service.
 */
@Keep
public class ServiceEndpointMetrics {
    /**
     * The service and endpoint names are fixed at construction and survive clear().
     */
    private final String endpointName;
    private final String serviceName;
    private int totalCalls;
    private int failedCalls;
    /**
     * Byte totals are int sums and wrap to negative once they pass Integer.MAX_VALUE
     * (2,147,483,647).
     */
    private int totalBytesOut;
    private int totalBytesIn;
    private long expectedSendIntervalSecs;
    /**
     * A value of 0 in either timestamp means no such call yet. The elapsed-time getters and plus()
     * both rely on that.
     */
    private long lastSendTimeMs;
    private long lastFailTimeMs;
    private double responseTimeMinMs;
    private double responseTimeMaxMs;
    private double responseTimeTotalMs;

    public ServiceEndpointMetrics(String serviceName, String endpointName) {
        this.serviceName = serviceName;
        this.endpointName = endpointName;
    }

    /**
     * @return Returns the number of milliseconds since the last failed call was made to the
     * requested service/endpoint, or -1 if no call has failed.
     */
    private long getMillisSinceLastFail() {
        long millisSinceLastFail = -1;

        if (this.lastFailTimeMs != 0) {
            millisSinceLastFail = System.currentTimeMillis() - this.lastFailTimeMs;
        }

        return millisSinceLastFail;
    }

    /**
     * @return Returns the number of milliseconds since the last call was made to the requested
     * service/endpoint, or -1 if no call was made.
     */
    private long getMillisSinceLastSend() {
        long millisSinceLastSend = -1;

        if (this.lastSendTimeMs != 0) {
            millisSinceLastSend = System.currentTimeMillis() - this.lastSendTimeMs;
        }

        return millisSinceLastSend;
    }

    /**
     * Record metrics for a single call.
     */
    public void add(EndpointCallMetrics metrics) {
        // Counting first makes totalCalls == 1 on the first call after construction or clear().
        // That seeds min and max below with this call's time instead of comparing against the 0
        // left in the fields.
        totalCalls++;

        if (metrics.isFailed()) {
            failedCalls++;
            lastFailTimeMs = metrics.getTimestampMs();
        }

        totalBytesOut += metrics.getBytesOut();
        totalBytesIn += metrics.getBytesIn();
        // Every call, failed or not, moves the last send time.
        lastSendTimeMs = metrics.getTimestampMs();

        // Example: calls of 40 ms then 25 ms give min 25, max 40, total 65 and an average of 32.5.
        double responseTimeMs = metrics.getResponseTimeMs();
        responseTimeTotalMs += responseTimeMs;
        if ((totalCalls == 1) || responseTimeMs < responseTimeMinMs) {
            responseTimeMinMs = responseTimeMs;
        }
        if ((totalCalls == 1) || responseTimeMs > responseTimeMaxMs) {
            responseTimeMaxMs = responseTimeMs;
        }
    }

    /**
     * Reset all of the service/endpoint metrics.
     */
    public void clear() {
        // Names and the expected send interval are kept. The zeroed timestamps make the display
        // show "Never" again.
        this.totalCalls = 0;
        this.failedCalls = 0;
        this.totalBytesOut = 0;
        this.totalBytesIn = 0;
        this.lastSendTimeMs = 0;
        this.lastFailTimeMs = 0;
        this.responseTimeMinMs = 0D;
        this.responseTimeMaxMs = 0D;
        this.responseTimeTotalMs = 0D;
    }

    /**
     * @return Return the endpoint metrics in a LinkedHashMap&lt;String, String&gt; for display
     * purposes. The key is the name of the metric value (including the colon) in the current
     * UI language. The value is converted to a string for display.
     */
    public LinkedHashMap<String, String> getDisplayableMetrics() {
        Context context = SavvyConnectApplication.getAppContext();
        // Insertion order is display order, so the puts below fix the row order.
        LinkedHashMap<String, String> displayableMetrics = new LinkedHashMap<>();

        displayableMetrics.put(context.getString(R.string.endpoint_colon), this.getEndpointName());

        // An interval of 0 means unset and shows as "N/A".
        String expectedIntervalSecsValue = (this.getExpectedSendIntervalSecs() == 0) ? "N/A" : Long.toString(this.getExpectedSendIntervalSecs());
        displayableMetrics.put(context.getString(R.string.expected_interval_colon), expectedIntervalSecsValue);

        displayableMetrics.put(context.getString(R.string.total_calls_colon), Integer.toString(this.getTotalCalls()));
        displayableMetrics.put(context.getString(R.string.failed_calls_colon), Integer.toString(this.getFailedCalls()));
        displayableMetrics.put(context.getString(R.string.total_bytes_out_colon), Integer.toString(this.getTotalBytesOut()));
        displayableMetrics.put(context.getString(R.string.total_bytes_in_colon), Integer.toString(this.getTotalBytesIn()));

        // Elapsed times are shown as raw milliseconds.
        String timeSinceLastSendValue = (this.getMillisSinceLastSend() == -1) ? "Never" : Long.toString(this.getMillisSinceLastSend());
        displayableMetrics.put(context.getString(R.string.since_last_send_colon), timeSinceLastSendValue);

        String timeSinceLastFailValue = (getMillisSinceLastFail() == -1) ? "Never" : Long.toString(this.getMillisSinceLastFail());
        displayableMetrics.put(context.getString(R.string.since_last_fail_colon), timeSinceLastFailValue);

        displayableMetrics.put(context.getString(R.string.min_response_ms_colon), Double.toString(this.getResponseTimeMinMs()));
        displayableMetrics.put(context.getString(R.string.max_response_ms_colon), Double.toString(this.getResponseTimeMaxMs()));
        displayableMetrics.put(context.getString(R.string.avg_response_ms_colon), Double.toString(this.getResponseTimeAvgMs()));

        return displayableMetrics;
    }

    /**
     * Combine two sets of endpoint metrics (like when aggregating endpoint metrics).
     *
     * @param serviceEndpointMetrics Metrics to add to these metrics.
     */
    void plus(ServiceEndpointMetrics serviceEndpointMetrics) {
        this.totalCalls += serviceEndpointMetrics.totalCalls;
        this.failedCalls += serviceEndpointMetrics.failedCalls;
        this.totalBytesOut += serviceEndpointMetrics.totalBytesOut;
        this.totalBytesIn += serviceEndpointMetrics.totalBytesIn;

        // The later timestamp wins. Since 0 stands for never, a real timestamp always beats it.
        if (this.lastSendTimeMs < serviceEndpointMetrics.lastSendTimeMs) {
            this.lastSendTimeMs = serviceEndpointMetrics.lastSendTimeMs;
        }
        if (this.lastFailTimeMs < serviceEndpointMetrics.lastFailTimeMs) {
            this.lastFailTimeMs = serviceEndpointMetrics.lastFailTimeMs;
        }
        // A 0 here is taken as no data yet, so a fresh aggregate adopts the first endpoint's min
        // and max. Example: starting at 0, endpoints with mins 12 and then 8 give 12, then 8. An
        // endpoint with no calls has no min, and leaves the aggregate's as it is.
        if ((serviceEndpointMetrics.totalCalls > 0) && ((this.responseTimeMinMs == 0) || (this.responseTimeMinMs > serviceEndpointMetrics.responseTimeMinMs))) {
            this.responseTimeMinMs = serviceEndpointMetrics.responseTimeMinMs;
        }
        if ((this.responseTimeMaxMs == 0) || (this.responseTimeMaxMs < serviceEndpointMetrics.responseTimeMaxMs)) {
            this.responseTimeMaxMs = serviceEndpointMetrics.responseTimeMaxMs;
        }
        // The expected send interval is not combined, so an aggregate built from a new instance
        // shows "N/A".
        this.responseTimeTotalMs += serviceEndpointMetrics.responseTimeTotalMs;
    }

    /**
     * @return Returns the endpoint name associated with these metrics.
     */
    private String getEndpointName() {
        return endpointName;
    }

    /**
     * @return Returns the expected interval between sends to the endpoint in seconds.
     */
    private long getExpectedSendIntervalSecs() {
        return expectedSendIntervalSecs;
    }

    /**
     * @return Returns the number of calls to the endpoint that failed.
     */
    private int getFailedCalls() {
        return failedCalls;
    }

    /**
     * @return Returns the average time in milliseconds for the network calls to the endpoint.
     */
    private double getResponseTimeAvgMs() {
        // With no calls this is 0.0 / 0, which Java evaluates to NaN, so "NaN" is displayed.
        return responseTimeTotalMs / totalCalls;
    }

    /**
     * @return Returns the maximum time in milliseconds for the network calls to the endpoint.
     */
    private double getResponseTimeMaxMs() {
        return responseTimeMaxMs;
    }

    /**
     * @return Returns the minimum time in milliseconds for the network calls to the endpoint.
     */
    private double getResponseTimeMinMs() {
        return responseTimeMinMs;
    }

    /**
     * @return Returns the service name associated with these metrics.
     */
    private String getServiceName() {
        return serviceName;
    }

    /**
     * @return Returns the total number of bytes received from the network calls to the endpoint.
     */
    private int getTotalBytesIn() {
        return totalBytesIn;
    }

    /**
     * @return Returns the total number of bytes sent to the endpoint.
     */
    private int getTotalBytesOut() {
        return totalBytesOut;
    }

    /**
     * @return Returns the total number of calls to the endpoint (success + failure).
     */
    private int getTotalCalls() {
        return totalCalls;
    }

    /**
     * Set the expected interval between sends to the endpoint.
     */
    public void setExpectedSendIntervalSecs(long expectedSendIntervalSecs) {
        this.expectedSendIntervalSecs = expectedSendIntervalSecs;
    }
}
