/*
 * Public entry point that sends telemetry through the client API framework. A static Api ties a
 * client key to the TelemetryClientBuilder. sendReport wraps the data in a TelemetryRemoteCall
 * submitted as a write task.
 */
package telemetry.client;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import app.remote.ApiFeatures;

import common.api.Api;
import common.api.GoogleApi;
import common.internal.TelemetryClientInterface;
import common.internal.TelemetryData;
import common.internal.TelemetryOptions;

import tasks.Task;

public final class TelemetryClientApi extends GoogleApi<TelemetryOptions> implements TelemetryClientInterface {

    private static final Api.ClientKey<TelemetryClient> CLIENT_KEY;

    private static final Api.AbstractClientBuilder<TelemetryClient, TelemetryOptions> CALLBACKS;

    public static final int NO_FLAGS = 0;

    private static final Api<TelemetryOptions> API;
    static {
        // The key and builder are assigned first because the Api constructor takes both; every
        // instance shares this one Api.
        CLIENT_KEY = new Api.ClientKey<>();
        CALLBACKS = new TelemetryClientBuilder();
        API = new Api<>("ClientTelemetry.API", CALLBACKS, CLIENT_KEY);
    }

    public TelemetryClientApi(Context context, TelemetryOptions options) {
        super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /**
     * Sends the telemetry data to the remote service.
     *
     * @param telemetry The data to send.
     *
     * @return The task of the write call.
     */
    @Override
    public final Task<Void> sendReport(TelemetryData telemetry) {
        // build the write call
        TaskApiCall.Builder builder = TaskApiCall.builder();

        builder.setFeatures(ApiFeatures.TELEMETRY_FEATURE);
        // Requires the telemetry feature on the remote side and does not try to resolve it
        // automatically when it is absent.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryRemoteCall(telemetry));
        return doWrite(builder.build());
    }
}
