/*
 * Builds one instance of each core feature into a fixed-size list whose order is the start order.
 * Every query indexes or walks that list, so a graph always hands out the same feature objects.
 */
package com.dalvador.client.ui.mainactivity.coreappfeature;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The core app features in the order they start: pulse report, ODM, then the VPN. A feature that
 * fails to start is followed by the same next feature as one that succeeds.
 */
public class CoreAppFeatureDirectedGraph {
    private final List<AbstractCoreAppFeature> features;

    public CoreAppFeatureDirectedGraph() {
        features = Arrays.asList(new CoreAppFeaturePulseReport(), new CoreAppFeatureODMManager(), new CoreAppFeatureStartVPN());
    }

    public AbstractCoreAppFeature getPulseReportFeature() {
        // Index 0 is the pulse report only because the constructor lists it first; reordering that
        // list changes what this returns.
        return features.get(0);
    }

    /** Null after the last feature, or for a feature not in the graph. */
    public AbstractCoreAppFeature getNextFeature(AbstractCoreAppFeature feature, boolean succeeded) {
        // Index 0 gives the feature at index 1. The last feature, at index 2, gives null, and so
        // does a feature that is not found, which has index -1.
        int index = features.indexOf(feature);
        return (index >= 0 && index + 1 < features.size()) ? features.get(index + 1) : null;
    }

    public AbstractCoreAppFeature findFeatureByClass(String className) {
        for (AbstractCoreAppFeature feature : features) {
            // Compares against the fully qualified class name, so a simple name such as
            // CoreAppFeatureStartVPN never matches.
            if (feature.getClass().getName().equals(className)) {
                return feature;
            }
        }
        return null;
    }

    public List<AbstractCoreAppFeature> getFeatures() {
        // Returns a copy, so callers cannot set elements in the graph's own list.
        return new ArrayList<>(features);
    }

    public Set<FeaturePermissionEnum> getPermissions() {
        // A LinkedHashSet keeps the start order and drops duplicates, so two features needing one
        // permission list it once. Features with no permission are skipped.
        Set<FeaturePermissionEnum> permissions = new LinkedHashSet<>();
        for (AbstractCoreAppFeature feature : features) {
            if (feature.getPermission() != null) {
                permissions.add(feature.getPermission());
            }
        }
        return permissions;
    }

    public String describe() {
        return features.toString();
    }
}
