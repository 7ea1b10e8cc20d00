/*
 * Binder client for the remote client-telemetry service, built on the GmsClient base. It names the
 * service descriptor and start action for the remote service. It also wraps the returned binder in
 * ClientTelemetryProxy, declares the minimum remote APK version and required features, and
 * forwards the telemetry options as extra request arguments.
 */
package telemetry.client;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.remote.ApiFeatures;

import common.Feature;
import common.api.internal.ConnectionCallbacks;
import common.api.internal.ConnectionListener;
import common.internal.ClientSettings;
import common.internal.GmsClient;
import common.internal.TelemetryOptions;

/**
 * This class is an API for connecting and then transmitting data to the module.
 */
public final class TelemetryClient extends GmsClient {

    /**
     * Used only to build the request bundle in getServiceRequestExtraArgs, so it must be non-null
     * by the time that runs.
     */
    private final TelemetryOptions options;

    public TelemetryClient(Context context, Looper looper,
                           ClientSettings settings, TelemetryOptions options,
                           ConnectionCallbacks connectionCallbacks,
                           ConnectionListener connectionListener) {
        super(context, looper, 270, settings, connectionCallbacks, connectionListener);

        this.options = options;
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must match the descriptor string used by ClientTelemetryProxy and in
        // createServiceInterface below, since all three name the same remote interface.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean isCachingEnabled() {
        return true;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        ClientTelemetryProxy proxy;
        // A null binder gives a null interface; otherwise an in-process ClientTelemetryProxy is
        // reused and any other binder is wrapped in a new proxy.
        if (iBinder == null) {
            proxy = null;
        } else {
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            proxy = localInterface instanceof ClientTelemetryProxy ? (ClientTelemetryProxy) localInterface : new ClientTelemetryProxy(iBinder);
        }
        return proxy;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    public final Feature[] getRequiredFeatures() {return ApiFeatures.REQUIRED_FEATURES;}

    @Override
    protected final Bundle getServiceRequestExtraArgs() {
        return this.options.toBundle();
    }
}
