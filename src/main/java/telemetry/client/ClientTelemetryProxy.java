package telemetry.client;

import android.os.IBinder;
import android.os.Parcel;

import app.remote.ParcelUtil;
import app.remote.RemoteProxy;

import common.internal.TelemetryData;

/**
 * Remote proxy for accessing the IClientTelemetryService on the Google Play Services APK.
 */
public final class ClientTelemetryProxy extends RemoteProxy {

    ClientTelemetryProxy(IBinder iBinder) {
        // This descriptor must match the one in TelemetryClient.getServiceDescriptor and the one
        // queried in createServiceInterface.
        super(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    /**
     * Sends telemetry data to the remote service.
     *
     * @param telemetryData The data to send in the report.
     */
    public final void sendTelemetry(TelemetryData telemetryData) {
        // The parcel starts with the interface token, then carries the telemetry data.
        Parcel parcel = newInterfaceParcel();
        ParcelUtil.writeTo(parcel, telemetryData);
        // Transaction code 1 selects the remote send method and must match the service's
        // numbering.
        transactOneWay(1, parcel);
    }
}
