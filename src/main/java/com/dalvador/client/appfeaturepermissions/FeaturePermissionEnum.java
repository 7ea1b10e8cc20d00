/*
 * Lists the feature names the server can grant, with a lookup from a received name to its
 * constant.
 */
package com.dalvador.client.appfeaturepermissions;

import androidx.annotation.Keep;

/**
 * The app's features that the server grants per member. The server sends the names of the granted
 * ones; toString gives the same name.
 */
@Keep
public enum FeaturePermissionEnum {
    ACCESSIBILITY,
    HIBERNATION,
    VPN,
    VPNLITE,
    SURVEY,
    ODM,
    ODMUI,
    POST_NOTIFICATIONS,
    INSTALL_CERT,
    REGISTER,
    REQUEST_PERMISSIONS,
    ACCOUNT_SETTINGS,
    SERVICE_METRICS,
    WORKER_METRICS,
    MY_RECENT_ACTIVITY,
    HELP;

    /**
     * Null when no constant has the name, whatever its case.
     */
    public static FeaturePermissionEnum getEnumCaseInsensitive(String name) {
        // A linear scan over values() that compares without case: "vpnlite" gives VPNLITE, while
        // "vpn_lite" or null give null, since equalsIgnoreCase(null) is false.
        for (FeaturePermissionEnum permission : values()) {
            if (permission.toString().equalsIgnoreCase(name)) {
                return permission;
            }
        }
        return null;
    }
}
