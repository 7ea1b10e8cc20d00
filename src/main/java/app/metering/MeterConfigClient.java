/*
 * Runs the two meter endpoints against a base URL taken from the active environment on each call.
 * The casts in both methods hold because each endpoint's response factory builds exactly the type
 * cast to.
 */
package app.metering;

import android.content.Context;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.core.service.ServiceEndpointExecutor;
import com.dalvador.core.service.meter.domain.MeterReportResponse;
import com.dalvador.core.service.meter.domain.meterconfigresponse.MeterConfigResponse;

import app.meterendpoint.ConfigUpdateEndpoint;
import app.meterendpoint.ReportGenerationEndpoint;

/**
 * Client of the metering service on the active environment's ODM host: its configuration and the
 * reports.
 */
public class MeterConfigClient extends ServiceEndpointExecutor {

    @Override
    public String getServiceName() {
        return "Meter";
    }

    @Override
    protected String getBaseUrl(Context context) {
        // The host is read anew on each call, so an environment switch reaches the next request.
        return SavvyConnectApplication.getExecutionEnvironmentManager().getOdmServerHost();
    }

    public MeterConfigResponse fetchMeterConfig(Context context, boolean mockService, int maxRetries) {
        return (MeterConfigResponse) executeWithRetries(context, new ConfigUpdateEndpoint(), mockService, maxRetries);
    }

    public MeterReportResponse sendMeterReport(String deviceId, String reportJson) {
        // Makes one attempt, with no retry count, the mock flag off and the application context.
        // ReportProcessor treats any exception here as a failed send and keeps the reports.
        return (MeterReportResponse) execute(SavvyConnectApplication.getAppContext(), new ReportGenerationEndpoint(deviceId, reportJson), false);
    }
}
