/*
 * Copies the refresh interval in seconds from a ServiceConfig once, at construction, so later
 * changes to that object never reach this copy.
 */
package com.dalvador.client.accessibility.config;

import androidx.annotation.Keep;

import app.accessibility.ServiceConfig;

/**
 * The accessibility configuration the app keeps.
 */
@Keep
public class AccessibilityConfig {
    private final int refreshIntervalSecs;

    public AccessibilityConfig(ServiceConfig serviceConfig) {
        refreshIntervalSecs = serviceConfig.getRefreshIntervalSecs();
    }

    public int getRefreshIntervalSecs() {
        return refreshIntervalSecs;
    }
}
