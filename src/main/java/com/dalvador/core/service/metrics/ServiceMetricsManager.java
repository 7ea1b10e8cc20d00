package com.dalvador.core.service.metrics;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;

import callmetrics.EndpointCallMetrics;
import callmetrics.MetricsRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ServiceMetricsManager is responsible for recording metrics (usage and performance) for all
 * of the service endpoints that are called.
 */
public class ServiceMetricsManager implements MetricsRecorder {
    private static final Logger logger = LoggerFactory.getLogger(ServiceMetricsManager.class);
    private final Map<String, ServiceMetrics> serviceMetrics = new HashMap<>();
    /**
     * The synchronized list lets adds and removes come from any thread. Iteration still needs the
     * explicit lock in notifyListeners().
     */
    private final List<MetricsListener> listeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * Created on the first getInstance() call; after that every caller shares this one instance.
     */
    private static ServiceMetricsManager instance;

    public static synchronized ServiceMetricsManager getInstance() {
        if (instance == null) {
            instance = new ServiceMetricsManager();
        }
        return instance;
    }

    private synchronized void notifyListeners() {
        // Iterating a Collections.synchronizedList requires holding its lock, or a concurrent add
        // or remove can throw ConcurrentModificationException. Listeners run on the recording
        // thread while both locks are held.
        synchronized (listeners) {
            for (MetricsListener listener : listeners) {
                listener.onMetricsChanged(serviceMetrics);
            }
        }
    }

    /**
     * Record the metrics for a single network call. The data gathered pertains to a single call
     * to an endpoint of a service.
     *
     * @param metrics Statistics to record.
     */
    public synchronized void recordMetrics(EndpointCallMetrics metrics) {
        String serviceName = metrics.getServiceName();
        String endpointName = metrics.getEndpointName();

        // Services and their endpoints are created on their first recorded call, and this class
        // never removes an entry.
        ServiceMetrics sm = serviceMetrics.get(serviceName);
        if (sm == null) {
            sm = new ServiceMetrics(serviceName);
            serviceMetrics.put(serviceName, sm);
        }

        sm.recordCall(endpointName, metrics);

        // Listeners hear only about recorded calls; the clear and interval methods do not notify.
        notifyListeners();
    }

    /**
     * Clear all of the metrics collected for a service. If the metrics for the specified service
     * are not currently being tracked, this method is a no-op.
     *
     * @param serviceName Name of the service whose metrics are cleared.
     */
    public void clearService(String serviceName) {
        ServiceMetrics sm = serviceMetrics.get(serviceName);
        if (sm != null) {
            sm.clearAll();
        }
    }

    public void clearAll() {
        // Resetting keeps each service's entry, so its name still appears, with zeroed counters.
        for (String serviceName : serviceMetrics.keySet()) {
            resetService(serviceName);
        }
    }

    /**
     * Clear the metrics collected for an endpoint. If the metrics for the specified
     * service/endpoint are not currently being tracked, this method is a no-op.
     *
     * @param serviceName  Name of the service owning the endpoint.
     * @param endpointName Name of the endpoint whose metrics are cleared.
     */
    public void clearEndpoint(String serviceName, String endpointName) {
        ServiceMetrics sm = serviceMetrics.get(serviceName);
        if (sm != null) {
            sm.clearEndpoint(endpointName);
        }
    }

    /**
     * Return the endpoint names that have metrics recorded under the specified service.
     *
     * @param serviceName Name of a service.
     * @return Returns the endpoints for serviceName.
     */
    public ArrayList<String> getEndpointNames(String serviceName) {
        // serviceName must already be tracked; an unknown name throws NullPointerException.
        return serviceMetrics.get(serviceName).getEndpointNames();
    }

    /**
     * @return Returns a list containing the metrics for all services/endpoints being tracked. The
     * list consists of ServiceEndpointMetrics instances.
     */
    public List<ServiceEndpointMetrics> getAllEndpointMetrics() {
        List<ServiceEndpointMetrics> allMetrics = new ArrayList<>();
        for (String serviceName : serviceMetrics.keySet()) {
            ServiceMetrics sm = serviceMetrics.get(serviceName);
            allMetrics.addAll(sm.getAllEndpointMetrics());
        }
        return allMetrics;
    }

    public LinkedHashMap<String, String> getDisplayableEndpointMetrics(String serviceName, String endpointName) {
        logger.info(String.format("getDisplayableEndpointMetrics for service '%s' endpoint '%s'", serviceName, endpointName));
        // Both names must already be tracked, otherwise this throws NullPointerException.
        ServiceEndpointMetrics serviceEndpointMetrics = serviceMetrics.get(serviceName).getEndpointMetrics(endpointName);
        LinkedHashMap<String, String> displayableMetrics = serviceEndpointMetrics.getDisplayableMetrics();
        logger.info(String.format("getDisplayableEndpointMetrics for service '%s' endpoint '%s' returning '%s' metrics",
                serviceName,
                endpointName,
                (displayableMetrics != null) ? displayableMetrics.size() : 0)
        );

        return displayableMetrics;
    }

    public LinkedHashMap<String, String> getDisplayableMetricsForService(String serviceName) {
        logger.info(String.format("getDisplayableEndpointMetricsForAllService for service '%s'", serviceName));

        ServiceMetrics serviceMetricsObject = serviceMetrics.get(serviceName);
        // The aggregate is named with the localized "All" text and starts empty, so plus() seeds
        // min and max from the first endpoint.
        ServiceEndpointMetrics sum = new ServiceEndpointMetrics(
                serviceName,
                SavvyConnectApplication.getAppContext().getString(R.string.capitalized_all));

        for (ServiceEndpointMetrics serviceEndpointMetrics : serviceMetricsObject.getAllEndpointMetrics()) {
            sum.plus(serviceEndpointMetrics);
        }

        LinkedHashMap<String, String> displayMetrics = new LinkedHashMap<>(sum.getDisplayableMetrics());

        logger.info(String.format("getDisplayableEndpointMetricsForAllService for service '%s' returning '%s' metrics", serviceName, displayMetrics.size()));
        return displayMetrics;
    }

    public LinkedHashMap<String, String> getDisplayableMetricsForAllServices() {
        logger.info("getDisplayableEndpointMetricsForAllServices");

        String allString = SavvyConnectApplication.getAppContext().getString(R.string.capitalized_all);
        // Same aggregation as above, but across every service. With nothing recorded, the result
        // shows zero counts and a NaN average.
        ServiceEndpointMetrics sum = new ServiceEndpointMetrics(allString, allString);

        for (String serviceName : serviceMetrics.keySet()) {
            ServiceMetrics serviceMetricsObject = serviceMetrics.get(serviceName);
            for (ServiceEndpointMetrics serviceEndpointMetrics : serviceMetricsObject.getAllEndpointMetrics()) {
                sum.plus(serviceEndpointMetrics);
            }
        }

        LinkedHashMap<String, String> displayMetrics = new LinkedHashMap<>(sum.getDisplayableMetrics());

        logger.info(String.format("getDisplayableEndpointMetricsForAllServices returning '%s' metrics", displayMetrics.size()));
        return displayMetrics;
    }

    /**
     * @return Return the service names that are being tracked by the ServiceMetricsManager.
     */
    public ArrayList<String> getServiceNames() {
        return new ArrayList<>(serviceMetrics.keySet());
    }

    /**
     * Duplicates are ignored. The live map is returned so the caller can show current metrics
     * before the next change.
     */
    public Map<String, ServiceMetrics> addListener(MetricsListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }

        return serviceMetrics;
    }

    /**
     * Only applies to endpoints that have already recorded a call; otherwise the value is dropped.
     */
    public void setExpectedSendInterval(String serviceName, String endpointName, int expectedSendIntervalSecs) {
        ServiceMetrics sm = serviceMetrics.get(serviceName);
        if (sm != null) {
            sm.setExpectedSendInterval(endpointName, expectedSendIntervalSecs);
        }
    }

    @Override
    public void record(EndpointCallMetrics metrics) {
        recordMetrics(metrics);
    }

    public void resetService(String serviceName) {
        clearService(serviceName);
    }

    public void removeListener(MetricsListener listener) {
        this.listeners.remove(listener);
    }
}
