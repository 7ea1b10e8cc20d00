/*
 * Builds the metering configuration request. Its body is built at construction from the running
 * version name, so each new instance reports the current version. The reply becomes a
 * MeterConfigResponse, the type MeterConfigClient casts it to.
 */
package app.meterendpoint;

import androidx.annotation.Keep;

import com.dalvador.core.service.ServiceCallEndpoint;
import com.dalvador.core.service.meter.domain.DeviceMeteringConfigRequestData;
import com.dalvador.core.service.meter.domain.meterconfigresponse.MeterConfigResponse;

import app.device.AppVersion;
import app.http2.BodyType;
import app.http2.HttpConnType;

/**
 * The on-device metering configuration for this app version.
 */
@Keep
public class ConfigUpdateEndpoint extends ServiceCallEndpoint {

    public ConfigUpdateEndpoint() {
        super("Meter Config", HttpConnType.POST_JSON, "meter/config", new DeviceMeteringConfigRequestData(AppVersion.getVersionName()).toString(),
                BodyType.JSON_TEXT, MeterConfigResponse::new);
    }
}
