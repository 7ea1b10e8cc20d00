/*
 * Maps each fragment's simple class name to its metrics object, creating an entry on the first
 * report, and hands out a snapshot list for the pulse report.
 */
package com.dalvador.client.fragmentusage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts the life steps of each screen as BaseFragment reports them, for the pulse report.
 */
public class FragmentUsageTracker {
    /**
     * LinkedHashMap keeps entries in first-seen order, so reports list screens in the order they
     * were first used.
     */
    private final Map<String, FragmentUsageMetrics> metricsByFragment = new LinkedHashMap<>();

    private synchronized FragmentUsageMetrics metricsFor(Class<?> fragmentClass) {
        // Entries are keyed by simple name, so two classes with the same simple name in different
        // packages share one entry.
        String name = fragmentClass.getSimpleName();
        FragmentUsageMetrics metrics = metricsByFragment.get(name);
        if (metrics == null) {
            metrics = new FragmentUsageMetrics(name);
            metricsByFragment.put(name, metrics);
        }
        return metrics;
    }

    public void fragmentAttached(Class<?> fragmentClass) {
        metricsFor(fragmentClass).onAttached();
    }

    public void fragmentCreated(Class<?> fragmentClass) {
        metricsFor(fragmentClass).onCreated();
    }

    public void fragmentResumed(Class<?> fragmentClass) {
        metricsFor(fragmentClass).onResumed(System.currentTimeMillis());
    }

    public void fragmentPaused(Class<?> fragmentClass) {
        metricsFor(fragmentClass).onPaused(System.currentTimeMillis());
    }

    public void fragmentDestroyed(Class<?> fragmentClass) {
        metricsFor(fragmentClass).onDestroyed();
    }

    public void fragmentDetached(Class<?> fragmentClass) {
        metricsFor(fragmentClass).onDetached();
    }

    public synchronized Collection<FragmentUsageMetrics> getFragmentUsageMetrics() {
        // Returns a new list, so callers can iterate without the lock, but its elements are the
        // live metrics objects, which keep changing.
        return new ArrayList<>(metricsByFragment.values());
    }
}
