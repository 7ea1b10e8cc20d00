/*
 * Callback interface that receives the full service-name-to-metrics map whenever metrics change.
 */
package com.dalvador.core.service.metrics;

import java.util.Map;

public interface MetricsListener {
    void onMetricsChanged(Map<String, ServiceMetrics> allMetrics);
}
