/*
 * Provides the VPN connection configuration to the ConfigService framework and exposes read
 * accessors over the cached copy. retrieveConfig takes the member id and VPN username from the
 * device activation response and fetches a config for the current app version. It then forces this
 * app's own package out of the VPN by editing the allowed and disallowed lists in place.
 * updateConfig records the config's refresh interval as the expected send interval for service
 * metrics. Accessors return null lists or empty strings when nothing is cached, and no default
 * config exists.
 */
package app.vpn;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.vpnconnectionconfig.VPNConnectionConfig;
import com.dalvador.client.workmanager.LuthWorker;
import com.dalvador.client.workmanager.VPNConnectionConfigUpdateWorker;
import com.dalvador.core.service.mobile.domain.VPNConnectionConfigResponse;
import com.dalvador.core.service.metrics.ServiceMetricsManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import activation.DeviceActivationManager;

import app.config.ConfigService;

import app.vpnclient.VpnConfigClient;

import savvyconnect.SavvyConnectEndpoint;

import app.device.AppVersion;
import app.device.PreferenceKey;

public class VpnConfigService extends ConfigService<VPNConnectionConfig> {

    private static final Logger LOG = LoggerFactory.getLogger(VpnConfigService.class);

    /**
     * 300 seconds, five minutes, read through getFallbackIntervalSecs.
     */
    private static final int FALLBACK_INTERVAL_SECS = 300;

    /**
     * Mutates the config's own lists, so both must be non-null and modifiable. The check before
     * each step keeps this method from adding duplicates: running it twice still leaves a single
     * disallowed entry for the package and none in the allowed list.
     */
    private void disallowOwnPackageFromVpn(VPNConnectionConfig config) {
        LOG.info("disallowMyPackageFromVPN START");

        final List<String> allowedAppList = config.getAllowedAppList();
        final List<String> disallowedAppList = config.getDisallowedAppList();
        final String ourPackageName = SavvyConnectApplication.getAppContext().getPackageName();

        if (allowedAppList.contains(ourPackageName)) {
            LOG.info(String.format("Removing our app package '%s' from allowed app list", ourPackageName));
            allowedAppList.remove(ourPackageName);
        }

        if (!disallowedAppList.contains(ourPackageName)) {
            LOG.info(String.format("Adding our app package '%s' to disallowed app list", ourPackageName));
            disallowedAppList.add(ourPackageName);
        }

        LOG.info("disallowMyPackageFromVPN END");
    }

    /**
     * Returns null, not an empty list, when nothing is cached, so callers must null-check.
     */
    public List<String> getAllowedAppList() {
        VPNConnectionConfig config = getCachedConfig();

        List<String> allowedApps = null;
        if (config == null) {
            LOG.info("getAllowedAppList sees VPN Connection Config is NULL");
        } else {
            allowedApps = config.getAllowedAppList();
        }

        return allowedApps;
    }

    /**
     * A null version name passes through unchanged. Only a name equal to the localized unknown
     * string resource is replaced by 1.0, which retrieveConfig then sends as the package version.
     */
    public String getCurrentPackageVersion() {
        LOG.info("getCurrentPackageVersion START");
        String versionName = AppVersion.getVersionName();
        if (versionName != null && versionName.equals(SavvyConnectApplication.getAppContext().getString(R.string.unknown))) {
            versionName = "1.0";
        }

        LOG.info(String.format("getCurrentPackageVersion DONE, returning '%s'", versionName));
        return versionName;
    }

    /**
     * Same contract as getAllowedAppList: null when nothing is cached.
     */
    public List<String> getDisallowedAppList() {
        VPNConnectionConfig config = getCachedConfig();

        List<String> disallowedApps = null;
        if (config == null) {
            LOG.info("getDisallowedAppList sees VPN Connection Config is NULL");
        } else {
            disallowedApps = config.getDisallowedAppList();
        }

        return disallowedApps;
    }

    /**
     * Unlike the list getters, both string getters default to an empty string when nothing is
     * cached.
     */
    public String getProxyCertDownloadLink() {
        VPNConnectionConfig config = getCachedConfig();

        String proxyCertDownloadLink = "";
        if (config == null) {
            LOG.info("getProxyCertRegex sees VPN Connection Config is NULL");
        } else {
            proxyCertDownloadLink = config.getProxyCertDownloadLink();
        }

        return proxyCertDownloadLink;
    }

    public String getProxyCertRegex() {
        VPNConnectionConfig config = getCachedConfig();

        String proxyCertRegex = "";
        if (config == null) {
            LOG.info("getProxyCertRegex sees VPN Connection Config is NULL");
        } else {
            proxyCertRegex = config.getProxyCertRegex();
        }

        return proxyCertRegex;
    }

    @Override
    protected void updateConfig(VPNConnectionConfig config) {
        if (config != null) {
            VpnConfigClient vpnConfigClient = new VpnConfigClient();
            final SavvyConnectEndpoint getVPNConnectConfigEndpoint = new SavvyConnectEndpoint(null, null, null);
            ServiceMetricsManager.getInstance().setExpectedSendInterval(
                    vpnConfigClient.getServiceName(),
                    getVPNConnectConfigEndpoint.getEndpointName(),
                    config.getRefreshIntervalSecs());
        }
    }

    @Override
    protected VPNConnectionConfig retrieveConfig() {
        LOG.info("retrieveConfigurationFromService obtaining memberId from DeviceActivationManager");
        int memberId = 0;
        try {
            memberId = DeviceActivationManager.getInstance().getDeviceActivateResponse().getMemberId();
            LOG.info(String.format("retrieveConfigurationFromService obtained memberId '%s' from DeviceActivationManager", memberId));

        } catch (Exception e) {
            LOG.error("retrieveConfigurationFromService Unable to get member id from device activation manager, defaulting to 0");
        }

        String vpnUsername = null;
        try {
            vpnUsername = DeviceActivationManager.getInstance().getDeviceActivateResponse().getVpnUsername();
        } catch (Exception e) {
            LOG.error("doIt Unable to get device id from device activation manager");
        }

        LOG.info(String.format("retrieveConfigurationFromService requesting VPN connection config for memberId '%s' and deviceId '%s'", memberId, vpnUsername));

        VPNConnectionConfig vpnConfig = null;

        if (memberId == 0) {
            LOG.error("retrieveConfigurationFromService sees undefined memberId, will not invoke service");
        } else {
            try {
                VpnConfigClient client = new VpnConfigClient();
                VPNConnectionConfigResponse response = client.fetchVpnConnectionConfig(
                        getCurrentPackageVersion(),
                        memberId,
                        vpnUsername,
                        false);

                vpnConfig = new VPNConnectionConfig(response);
                // Runs after vpnConfig is assigned, so if it throws, the catch logs the error and
                // the already built config is still returned.
                disallowOwnPackageFromVpn(vpnConfig);

            } catch (Exception e) {
                LOG.error(String.format("retrieveConfigurationFromService caught Exception: '%s'", e.getLocalizedMessage()));
            }
        }

        return vpnConfig;
    }

    @Override
    protected int getRefreshIntervalSecs() {
        VPNConnectionConfig config = getCachedConfig();
        // Without a cached config, the VPNConnectionConfig class constant applies, not
        // FALLBACK_INTERVAL_SECS.
        return config != null ? config.getRefreshIntervalSecs() : VPNConnectionConfig.DEFAULT_REFRESH_INTERVAL_SECS;
    }

    public static int getFallbackIntervalSecs() {
        return FALLBACK_INTERVAL_SECS;
    }

    @Override
    protected boolean isPersistent() {
        return true;
    }

    @Override
    protected VPNConnectionConfig defaultConfig() {
        // There is no built-in default: null is returned, matching the null checks in the
        // accessors above.
        return null;
    }

    /**
     * Returns a fixed name regardless of the configuration.
     */
    public String getCertificateName() {
        return "Example CA Cert";
    }

    @Override
    protected Class<VPNConnectionConfig> getConfigClass() {
        return VPNConnectionConfig.class;
    }

    @Override
    protected FeaturePermissionEnum getFeaturePermission() {
        return FeaturePermissionEnum.VPN;
    }

    @Override
    protected PreferenceKey getConfigKey() {
        return PreferenceKey.KEY_VPN_CONNECTION_CONFIG_DATA;
    }

    @Override
    protected Class<? extends LuthWorker> getWorkerClass() {
        return VPNConnectionConfigUpdateWorker.class;
    }

    @Override
    protected int getWorkerNameResId() {
        return R.string.worker_vpn_conn_config_update;
    }
}
