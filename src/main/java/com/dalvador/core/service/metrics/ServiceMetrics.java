package com.dalvador.core.service.metrics;

import callmetrics.EndpointCallMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ServiceMetrics object is used to record endpoint metrics under a service name.
 */
public class ServiceMetrics {
    /**
     * transient keeps the name out of Java and Gson serialization. The manager's map key still
     * carries it.
     */
    private transient final String serviceName;
    private final Map<String, ServiceEndpointMetrics> endpointMetrics = new HashMap<>();

    public ServiceMetrics(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Record a call to an endpoint.
     */
    public void recordCall(String endpointName, EndpointCallMetrics metrics) {
        ServiceEndpointMetrics sem = endpointMetrics.get(endpointName);
        if (sem == null) {
            // Endpoint entries are created on first use and carry the service name.
            sem = new ServiceEndpointMetrics(serviceName, endpointName);
            endpointMetrics.put(endpointName, sem);
        }

        sem.add(metrics);
    }

    /**
     * Clear all endpoint metrics.
     */
    public void clearAll() {
        // Entries are reset, not removed, so endpoint names stay listed.
        for (ServiceEndpointMetrics sem : endpointMetrics.values()) {
            sem.clear();
        }
    }

    /**
     * Reset metrics for one of the endpoints. If the endpoint is not tracked, this is a no-op.
     */
    public void clearEndpoint(String endpointName) {
        ServiceEndpointMetrics sem = endpointMetrics.get(endpointName);
        if (sem != null) {
            sem.clear();
        }
    }

    public void setExpectedSendInterval(String endpointName, int expectedSendInterval) {
        ServiceEndpointMetrics sem = getEndpointMetrics(endpointName);
        if (sem != null) {
            sem.setExpectedSendIntervalSecs(expectedSendInterval);
        }
    }

    /**
     * Both list getters return new lists, but the metric objects in them are the live ones.
     */
    public ArrayList<String> getEndpointNames() {
        return new ArrayList<>(endpointMetrics.keySet());
    }

    public List<ServiceEndpointMetrics> getAllEndpointMetrics() {
        return new ArrayList<>(endpointMetrics.values());
    }

    /**
     * Returns null for an endpoint with no recorded calls.
     */
    public ServiceEndpointMetrics getEndpointMetrics(String endpointName) {
        return endpointMetrics.get(endpointName);
    }
}
