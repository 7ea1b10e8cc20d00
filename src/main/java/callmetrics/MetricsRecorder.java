/*
 * Sink that receives each finished call's metrics, one record call per endpoint call.
 */
package callmetrics;

/**
 * Takes the figures of one finished call to a service endpoint.
 */
public interface MetricsRecorder {
    void record(EndpointCallMetrics metrics);
}
