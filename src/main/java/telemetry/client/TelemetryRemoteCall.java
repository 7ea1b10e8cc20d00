/*
 * Receives the connected client and a completion source, sends the stored report through the
 * client's proxy, then completes the task with a null result.
 */
package telemetry.client;

import common.api.internal.RemoteCall;
import common.internal.TelemetryData;

import tasks.TaskCompletionSource;

/**
 * Remote call that hands the telemetry data to the connected service and completes the task.
 */
public final class TelemetryRemoteCall implements RemoteCall {

    public final TelemetryData report;

    public TelemetryRemoteCall(TelemetryData telemetry) { this.report = telemetry; }

    @Override
    public final void accept(Object client, Object completionSource) {
        TelemetryData report = this.report;
        TelemetryClient telemetryClient = (TelemetryClient) client;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) completionSource;
        int flag = TelemetryClientApi.NO_FLAGS;
        ((ClientTelemetryProxy) telemetryClient.getService()).sendTelemetry(report);
        // Completes as soon as sendTelemetry returns; no reply from the remote side is awaited
        // here.
        taskCompletionSource.setResult(null);
    }

}
