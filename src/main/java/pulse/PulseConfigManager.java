/*
 * Supplies the pulse configuration to the ConfigService base class in three ways: a default built
 * from app properties, a copy fetched through PulseService when the device is online, and the two
 * intervals it resolves for scheduling. On persist it pushes both intervals to
 * ServiceMetricsManager as the expected send intervals of the config and report endpoints. Both
 * resolve methods prefer the config held by getConfig and fall back to the same property defaults
 * that createDefaultConfiguration uses. All intervals are in seconds.
 */
package pulse;

import ch.qos.logback.classic.Level;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.workmanager.LuthWorker;
import com.dalvador.client.workmanager.PulseConfigWorker;
import com.dalvador.core.service.metrics.ServiceMetricsManager;
import com.dalvador.core.service.pulse.domain.PulseConfiguration;
import com.dalvador.core.service.pulse.endpoint.PulseConfigEndpoint;
import com.dalvador.core.service.pulse.endpoint.PulseReportEndpoint;

import app.device.AppProperties;
import app.device.PreferenceKey;
import app.pulse.PulseService;
import app.time.LogConfigurator;
import app.time.NetworkUtil;

import config.ConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which handles retrieval of the pulse configuration data
 */
public class PulseConfigManager extends ConfigService<PulseConfiguration> {
    private static final Logger LOG = LoggerFactory.getLogger(PulseConfigManager.class);

    private int readDefaultConfigUpdateInterval() {
        // The result is in seconds. When the property is absent, the fallback string is parsed
        // back to the same 3600.
        int result = 60 * 60; // 1 hour

        String resultString = AppProperties.getProperty("default_pulse_config_update_interval",
                Integer.toString(result));
        try {
            // A value such as "30m" throws NumberFormatException, which the catch swallows, so
            // result stays 3600. A value of "1800" yields 1800.
            result = Integer.parseInt(resultString);
        }
        catch(Exception e) {
            // keep the default on an unparsable value
        }

        return result;
    }

    /**
     * Parses the same way as readDefaultConfigUpdateInterval but under the report interval key.
     * Each key falls back to 3600 seconds on its own.
     */
    private int readDefaultPulseInterval() {
        int result = 60 * 60; // 1 hour

        String resultString = AppProperties.getProperty("default_pulse_report_update_interval",
                Integer.toString(result));
        try {
            result = Integer.parseInt(resultString);
        }
        catch(Exception e) {
            // keep the default on an unparsable value
        }

        return result;
    }

    private boolean hasNetworkConnection() {
        boolean result = NetworkUtil.isConnected(SavvyConnectApplication.getAppContext());

        if (!result) {
            LogConfigurator.log(Level.WARN,"No network connection is available", LOG, "PulseConfigurationManager");
        }

        return result;
    }

    @Override
    protected PulseConfiguration createDefaultConfiguration() {
        PulseConfiguration pulseConfig = new PulseConfiguration();

        pulseConfig.setPulseInterval(readDefaultPulseInterval());
        pulseConfig.setPulseConfigUpdateInterval(readDefaultConfigUpdateInterval());

        return pulseConfig;
    }

    int resolvePulseInterval() {
        int result = readDefaultPulseInterval();
        // Attempt to use value from configuration data if that is available
        PulseConfiguration pulseConfig = getConfig();
        // A loaded config wins even if its interval is zero or negative. Only a null config leads
        // to the property default.
        if (pulseConfig != null) {
            result = pulseConfig.getPulseInterval();
        }
        return result;
    }

    @Override
    protected void persistConfiguration(PulseConfiguration config) {
        PulseService service = new PulseService();
        PulseConfigEndpoint configEndpoint = new PulseConfigEndpoint();
        PulseReportEndpoint pulseReportEndpoint = new PulseReportEndpoint();

        // The PulseService and endpoint objects are created only to supply names. The config
        // endpoint is expected to send every config update interval, and the report endpoint every
        // pulse interval.
        ServiceMetricsManager.getInstance().setExpectedSendInterval(service.getServiceName(),configEndpoint.getEndpointName(), config.getPulseConfigUpdateInterval());
        ServiceMetricsManager.getInstance().setExpectedSendInterval(service.getServiceName(),pulseReportEndpoint.getEndpointName(), config.getPulseInterval());
    }

    @Override
    protected PulseConfiguration retrieveConfigurationFromService() {

        // This stays null when offline or when any step throws, so the method returns null in
        // those cases instead of propagating the error.
        PulseConfiguration config = null;

        try {
            // Need a network connection to do this
            if (!hasNetworkConnection()) {
                LOG.info("retrieveConfigurationFromService sees network is not connected");
            } else {
                PulseService pulseService = new PulseService();
                // A null response from requestPulseConfig would throw NullPointerException here,
                // which the catch below logs.
                config = pulseService.requestPulseConfig(false).getData();
            }
        } catch (Exception e) {
            LogConfigurator.log(Level.ERROR,"Error occurred while retrieving configurations", LOG, e, "PulseConfigurationManager");
        }

        return config;
    }

    @Override
    protected int resolveConfigUpdateInterval() {
        // Uses the same fallback rule as resolvePulseInterval: 3600 by default, replaced by the
        // loaded config's value whenever getConfig is non-null.
        int result = readDefaultConfigUpdateInterval();
        // Attempt to use value from configuration data if that is available
        PulseConfiguration pulseConfig = getConfig();
        if (pulseConfig != null) {
            result = pulseConfig.getPulseConfigUpdateInterval();
        }
        return result;
    }

    @Override
    protected Class<PulseConfiguration> getConfigurationClass() {
        return PulseConfiguration.class;
    }

    @Override
    protected FeaturePermissionEnum getFeaturePermission() {
        return FeaturePermissionEnum.ODM;
    }

    @Override
    protected PreferenceKey getDataType() {
        return PreferenceKey.PULSE_CONFIG_DATA;
    }

    @Override
    protected Class<? extends LuthWorker> getWorkerClass() {
        return PulseConfigWorker.class;
    }

    @Override
    protected int getWorkerNameResId() {
        return R.string.worker_pulse_config;
    }

    @Override
    protected boolean isEnabled() {
        // Returns true unconditionally.
        return true;
    }
}
