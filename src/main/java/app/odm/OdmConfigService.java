/*
 * Supplies the ODM configuration to the generic ConfigService machinery. retrieveConfig fetches a
 * meter configuration from the service and wraps it, while updateConfig pushes the configured
 * update and report intervals into ServiceMetricsManager. The remaining overrides name the
 * persistence key, worker class, feature permission and default. Reads go through getCachedConfig,
 * and a fresh ODMConfigProperties stands in whenever nothing is cached.
 */
package app.odm;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.odm.config.ODMConfigProperties;
import com.dalvador.client.workmanager.LuthWorker;
import com.dalvador.client.workmanager.ODMConfigurationWorker;
import com.dalvador.core.service.meter.domain.meterconfigresponse.MeterConfigResponse;
import com.dalvador.core.service.metrics.ServiceMetricsManager;

import app.config.ConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.metering.MeterConfigClient;

import app.meterendpoint.ConfigUpdateEndpoint;
import app.meterendpoint.ReportGenerationEndpoint;

import app.device.PreferenceKey;

public class OdmConfigService extends ConfigService<ODMConfigProperties> {

    private static final Logger LOG = LoggerFactory.getLogger(OdmConfigService.class);

    /**
     * Never returns null: with nothing cached, each call builds a new default instance and does
     * not store it.
     */
    public ODMConfigProperties getConfigOrDefault() {
        ODMConfigProperties config = getCachedConfig();
        return config == null ? new ODMConfigProperties() : config;
    }

    @Override
    public void updateConfig(ODMConfigProperties config) {
        LOG.info("updateConfig updating service metrics expected intervals");
        final MeterConfigClient meterConfigClient = new MeterConfigClient();
        final ConfigUpdateEndpoint configUpdateEndpoint = new ConfigUpdateEndpoint();
        final ReportGenerationEndpoint reportGenerationEndpoint = new ReportGenerationEndpoint();
        ServiceMetricsManager.getInstance().setExpectedSendInterval(
                meterConfigClient.getServiceName(),
                configUpdateEndpoint.getEndpointName(),
                config.getConfigUpdateInterval());
        ServiceMetricsManager.getInstance().setExpectedSendInterval(
                meterConfigClient.getServiceName(),
                reportGenerationEndpoint.getEndpointName(),
                config.getReportGenerationInterval());
        LOG.info("updateConfig from ODMConfigProperties DONE");
    }

    @Override
    public ODMConfigProperties retrieveConfig() {
        LOG.info("doWorkToRetrieveConfiguration");
        ODMConfigProperties configProperties = null;
        try {
            MeterConfigClient meterConfigClient = new MeterConfigClient();
            MeterConfigResponse meterConfigResponse = meterConfigClient.fetchMeterConfig(SavvyConnectApplication.getAppContext(), false, 2);
            LOG.info(String.format("doWorkToRetrieveConfiguration received ODM configuration '%s'", meterConfigResponse.toString()));
            configProperties = new ODMConfigProperties(meterConfigResponse);
        } catch (Exception e) {
            LOG.error(String.format("retrieveConfigurations exception '%s', will move on with persisted/default configurations", e.getLocalizedMessage()));
        }

        LOG.info("doWorkToRetrieveConfiguration DONE");
        return configProperties;
    }

    @Override
    public int getRefreshIntervalSecs() {
        ODMConfigProperties config = getCachedConfig();
        return config != null ? config.getConfigUpdateInterval() : 7200;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public ODMConfigProperties defaultConfig() {
        return new ODMConfigProperties();
    }

    @Override
    public Class<ODMConfigProperties> getConfigClass() {
        return ODMConfigProperties.class;
    }

    @Override
    public FeaturePermissionEnum getFeaturePermission() {
        return FeaturePermissionEnum.ODM;
    }

    @Override
    public PreferenceKey getConfigKey() {
        return PreferenceKey.KEY_ODM_CONFIGURATION_PROPERTIES;
    }

    @Override
    public Class<? extends LuthWorker> getWorkerClass() {
        return ODMConfigurationWorker.class;
    }

    @Override
    public int getWorkerNameResId() {
        return R.string.worker_odm_config;
    }
}
