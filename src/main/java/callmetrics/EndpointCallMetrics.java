/*
 * Changeable record of one endpoint call, filled in order: start stamps the wall-clock time and a
 * monotonic start, and setBytesOut and finish add the rest before a MetricsRecorder reads it.
 */
package callmetrics;

/**
 * Figures of one call to a service endpoint: when it started, how long it took, the bytes sent and
 * received, the HTTP status and whether it failed.
 */
public class EndpointCallMetrics {
    private final String serviceName;
    private final String endpointName;
    private long timestampMs;
    private long startNanos;
    private double responseTimeMs;
    private int responseCode;
    private int bytesOut;
    private int bytesIn;
    private boolean failed;

    public EndpointCallMetrics(String serviceName, String endpointName) {
        this.serviceName = serviceName;
        this.endpointName = endpointName;
    }

    public void start() {
        timestampMs = System.currentTimeMillis();
        startNanos = System.nanoTime();
    }

    public void finish(int responseCode, int bytesIn, boolean succeeded) {
        // Uses monotonic nanoseconds, so clock changes don't skew it; e.g. 250000000 ns elapsed
        // gives 250.0 ms. start must run first, since startNanos stays 0 until then.
        responseTimeMs = (System.nanoTime() - startNanos) / 1_000_000.0;
        this.responseCode = responseCode;
        this.bytesIn = bytesIn;
        // Stored inverted: failed is true exactly when the call did not succeed.
        this.failed = !succeeded;
    }

    public void setBytesOut(int bytesOut) {
        this.bytesOut = bytesOut;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public boolean isFailed() {
        return failed;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public int getBytesOut() {
        return bytesOut;
    }

    public int getBytesIn() {
        return bytesIn;
    }

    public double getResponseTimeMs() {
        return responseTimeMs;
    }

}
