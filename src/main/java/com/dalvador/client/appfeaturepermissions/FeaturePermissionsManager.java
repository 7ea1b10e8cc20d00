/*
 * Specialises ConfigService for the feature-permission config. It fetches the config from the
 * mobile service using the device and member ids from DeviceActivationManager, marks it
 * persistent, and names FeaturePermissionWorker as its worker. The refresh interval comes from the
 * last cached config. The query methods read only the cached copy and never reach the network.
 */
package com.dalvador.client.appfeaturepermissions;

import com.dalvador.client.R;
import com.dalvador.client.workmanager.FeaturePermissionWorker;
import com.dalvador.client.workmanager.LuthWorker;
import com.dalvador.core.service.mobile.domain.FeaturePermissionsResponse;

import activation.DeviceActivationManager;
import app.config.ConfigService;
import app.device.AppVersion;
import app.device.PreferenceKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The features the server grants this device's member: fetched at activation, kept, and fetched
 * again by FeaturePermissionWorker at the interval the server gives. Nothing is granted until the
 * first fetch.
 */
public class FeaturePermissionsManager extends ConfigService<FeaturePermissions> {
    private static final Logger LOG = LoggerFactory.getLogger(FeaturePermissionsManager.class);

    public boolean isGranted(FeaturePermissionEnum permission) {
        FeaturePermissions permissions = getCachedConfig();
        // The null check covers the default config, which is itself null.
        return permissions != null && permissions.isGranted(permission);
    }

    public boolean isGrantedAndConsented(FeaturePermissionEnum permission) {
        FeaturePermissions permissions = getCachedConfig();
        return permissions != null && permissions.isGrantedAndConsented(permission);
    }

    public FeaturePermissions getFeaturePermissions() {
        return getCachedConfig();
    }

    @Override
    protected void updateConfig(FeaturePermissions config) {
        // Only logs; it takes no action of its own on a new config.
        LOG.info(String.format("updateConfig received feature permissions '%s'", config));
    }

    @Override
    protected FeaturePermissions retrieveConfig() {
        try {
            // A new MobileServiceClient is built for each fetch, with the mock flag set to false.
            FeaturePermissionsResponse response = new service.MobileServiceClient().fetchFeaturePermissions(
                    DeviceActivationManager.getDeviceID(), DeviceActivationManager.getMemberId(), AppVersion.getVersionName(), false);
            return new FeaturePermissions(response);
        } catch (Exception e) {
            // Any exception is logged and turned into a null result for the caller.
            LOG.error(String.format("retrieveConfig caught exception: '%s'", e.getLocalizedMessage()));
            return null;
        }
    }

    @Override
    protected int getRefreshIntervalSecs() {
        FeaturePermissions permissions = getCachedConfig();
        // Falls back to 3600 seconds, one hour, until a config is cached. After that the server's
        // value is used, so 900 gives a 15-minute interval.
        return permissions != null ? permissions.getRefreshInterval() : 3600;
    }

    @Override
    protected boolean isPersistent() {
        return true;
    }

    @Override
    protected FeaturePermissions defaultConfig() {
        // There is no default: the absence of a config is exactly what the null checks above test
        // for.
        return null;
    }

    @Override
    protected Class<FeaturePermissions> getConfigClass() {
        return FeaturePermissions.class;
    }

    @Override
    protected FeaturePermissionEnum getFeaturePermission() {
        // Returns null: this config names no feature permission of its own.
        return null;
    }

    @Override
    protected PreferenceKey getConfigKey() {
        return PreferenceKey.KEY_FEATURE_PERMISSIONS_DATA;
    }

    @Override
    protected Class<? extends LuthWorker> getWorkerClass() {
        return FeaturePermissionWorker.class;
    }

    @Override
    protected int getWorkerNameResId() {
        return R.string.worker_feature_permissions;
    }
}
