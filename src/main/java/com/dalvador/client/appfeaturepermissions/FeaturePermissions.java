/*
 * Keeps the granted feature names as received and answers grant and grant-plus-consent queries by
 * mapping each name to a FeaturePermissionEnum at query time.
 */
package com.dalvador.client.appfeaturepermissions;

import androidx.annotation.Keep;

import com.dalvador.core.service.mobile.domain.FeaturePermissionsResponse;

import java.util.ArrayList;
import java.util.List;

import app.permission.FeatureConsentStore;
import config.BaseConfig;

/**
 * The features the server granted this member, and how often to ask again.
 */
@Keep
public class FeaturePermissions extends BaseConfig {
    private final List<String> permissionList;
    private final int refreshIntervalSecs;

    public FeaturePermissions(FeaturePermissionsResponse response) {
        // The list is copied, so later changes to the response's list do not alter the grants.
        permissionList = new ArrayList<>(response.getPermissionList());
        refreshIntervalSecs = response.getRefreshIntervalSecs();
    }

    public boolean isGranted(FeaturePermissionEnum permission) {
        for (String name : permissionList) {
            // A name with no matching constant maps to null and never equals a constant, so
            // unknown grants are ignored; for example, ["vpn","foo"] grants only VPN.
            if (permission == FeaturePermissionEnum.getEnumCaseInsensitive(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean isGrantedAndConsented(FeaturePermissionEnum permission) {
        return isGranted(permission) && FeatureConsentStore.getInstance().hasConsentedTo(permission);
    }

    @Override
    public int getRefreshInterval() {
        return refreshIntervalSecs;
    }
}
