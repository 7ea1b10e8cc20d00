/*
 * Fetches, caches and refreshes the accessibility configuration through the generic ConfigService
 * base. On construction it registers with the AccessibilityHelper singleton, whose boolean
 * callback either requests the config or deletes the cache. retrieveConfig makes the network call
 * and records a success timestamp that getLastUpdatedTime reads back. The other overrides give the
 * base class the key, worker, permission and persistence it stores and schedules with.
 */
package app.accessibility;

import android.content.Context;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.accessibility.config.AccessibilityConfig;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.workmanager.AccessibilityConfigurationWorker;
import com.dalvador.client.workmanager.LuthWorker;
import com.dalvador.core.service.metrics.ServiceMetricsManager;

import app.callback.AccessibilityHelper;
import app.callback.BooleanCallback;
import app.config.ConfigService;
import app.config.endpoint.ConfigEndpoint;
import activation.DeviceActivationManager;
import app.device.AppVersion;
import app.device.DeviceInfo;
import app.device.PreferenceKey;
import app.environment.ExecutionEnvironments;
import app.service.ServiceClient;
import app.time.PreferenceUtil;
import app.trust.ProxyCertTrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessibilityConfigManager extends ConfigService<AccessibilityConfig> implements BooleanCallback {

	private static final Logger LOG = LoggerFactory.getLogger(AccessibilityConfigManager.class);

	public AccessibilityConfigManager() {
		super();

		// Registering here means every instance receives accessibility on/off results for its
		// whole life; nothing in this class removes the listener.
		AccessibilityHelper.getInstance().addListener(this);
	}

	@Override
	protected AccessibilityConfig defaultConfig() {
		// This layer has no built-in fallback, so with nothing cached or fetched it supplies null
		// rather than a default config.
		return null;
	}

	@Override
	protected int getRefreshIntervalSecs() {
		// Falls back to 7200 seconds (two hours) until a config has been cached; after that the
		// cached config's own interval wins.
		int intervalSeconds = 7200;
		AccessibilityConfig cachedConfig = getCachedConfig();
		if (cachedConfig != null) {
			intervalSeconds = cachedConfig.getRefreshIntervalSecs();
		}

		return intervalSeconds;
	}

	@Override
	public void onResult(boolean isAccessibilityServiceEnabled) {
		// When enabled it requests the config without the forced flag that the activation step
		// passes; when disabled it drops the stored config.
		if (isAccessibilityServiceEnabled) {
			getConfig(false);
		} else {
			deleteCache();
		}
	}

	@Override
	protected void updateConfig(AccessibilityConfig accessibilityConfig) {

		// Set the send metrics maximum interval now that we have an updated one
		ServiceClient serviceClient = new ServiceClient(null, null, null, null);
		ConfigEndpoint configEndpoint = new ConfigEndpoint(0);
		// Reports the current refresh interval to the metrics manager as the expected send
		// interval, keyed by the service and endpoint names read from locally built ServiceClient
		// and ConfigEndpoint instances.
		ServiceMetricsManager.getInstance().setExpectedSendInterval(serviceClient.getServiceName(), configEndpoint.getEndpointName(), getRefreshIntervalSecs());
	}

	@Override
	protected AccessibilityConfig retrieveConfig() {
		LOG.info("retrieveConfigurationFromService START");
		AccessibilityConfig configuration = null;
		Context context = SavvyConnectApplication.getAppContext();
		// Any exception from the identity lookups or the request is logged and swallowed, so
		// callers see null instead of an exception.
		try {
			String deviceId = DeviceActivationManager.getDeviceID();
			int memberId = DeviceActivationManager.getMemberId();
			String osVersion = DeviceInfo.getOsVersion();
			String clientVersion = AppVersion.getVersionName();
			boolean forceUpdate = false;

			ExecutionEnvironments executionEnvironmentManager = SavvyConnectApplication.getExecutionEnvironmentManager();
			String serverHost = executionEnvironmentManager.getOdmServerHost();
			ServiceClient serviceClient = new ServiceClient(context, serverHost, new ProxyCertTrustManager(), ServiceMetricsManager.getInstance());
			ServiceConfig accessibilityConfig = serviceClient.requestAccessibilityConfig(deviceId, memberId, "Android", osVersion, clientVersion, forceUpdate);
			if (accessibilityConfig != null) {
				configuration = new AccessibilityConfig(accessibilityConfig);
			}
		} catch (Exception e) {
			LOG.error(String.format("retrieveConfigurationFromService caught exception: %s", e.getLocalizedMessage()));
		}

		// The timestamp is written only on success, so a failed fetch leaves the previous
		// last-updated time in place.
		if (configuration != null) {
			PreferenceUtil.setLong(SavvyConnectApplication.getAppContext(), PreferenceKey.ACCESSIBILITY_CONFIG_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
		}

		LOG.info("retrieveConfigurationFromService END");
		return configuration;
	}

	public long getLastUpdatedTime() {
		// Returns -1 when no successful fetch has ever been recorded.
		return PreferenceUtil.getLong(SavvyConnectApplication.getAppContext(), PreferenceKey.ACCESSIBILITY_CONFIG_LAST_UPDATED_TIMESTAMP, -1L);
	}

	@Override
	protected Class<AccessibilityConfig> getConfigClass() {
		return AccessibilityConfig.class;
	}

	@Override
	protected FeaturePermissionEnum getFeaturePermission() {
		return FeaturePermissionEnum.ACCESSIBILITY;
	}

	@Override
	protected PreferenceKey getConfigKey() {
		return PreferenceKey.ACCESSIBILITY_CONFIG_DATA;
	}

	@Override
	protected Class<? extends LuthWorker> getWorkerClass() {
		return AccessibilityConfigurationWorker.class;
	}

	@Override
	protected int getWorkerNameResId() {
		return R.string.worker_accessibility_config;
	}

	@Override
	protected boolean isPersistent() {
		return true;
	}
}
