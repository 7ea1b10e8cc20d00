/*
 * Builds the report upload call: the device id becomes the last path segment, the report JSON
 * becomes the body, and the reply becomes a MeterReportResponse, the type
 * MeterConfigClient.sendMeterReport casts it to. ReportProcessor passes all the reports as one
 * JSON array.
 */
package app.meterendpoint;

import androidx.annotation.Keep;

import com.dalvador.core.service.ServiceCallEndpoint;
import com.dalvador.core.service.meter.domain.MeterReportResponse;

import app.http2.BodyType;
import app.http2.HttpConnType;

/**
 * A batch of on-device metering reports, sent gzipped.
 */
@Keep
public class ReportGenerationEndpoint extends ServiceCallEndpoint {

    /**
     * An endpoint with no report, for reading its name.
     */
    public ReportGenerationEndpoint() {
        this(null, null);
    }

    public ReportGenerationEndpoint(String deviceId, String reportJson) {
        super("Meter Report", HttpConnType.POST_JSON_COMPRESSED, "meter/report/" + deviceId, reportJson, BodyType.JSON_TEXT,
                MeterReportResponse::new);
    }
}
