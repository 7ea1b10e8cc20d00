/*
 * Subclasses describe one feature and how it starts. This class keeps the disclosure state in a
 * boolean preference, read and written through the application context. That state survives
 * restarts and is shared by every instance of the same feature.
 */
package com.dalvador.client.ui.mainactivity.coreappfeature;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.device.PreferenceKey;
import app.time.PreferenceUtil;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.fragment.prominentdisclosure.AbstractProminentDisclosureFragment;

/**
 * A core app feature that CoreAppFeatureManager starts. A feature whose requirement preference is
 * not yet set needs its prominent disclosure accepted before it starts; accepting it (enable) sets
 * the preference.
 */
public abstract class AbstractCoreAppFeature {

    public abstract boolean isActive();

    /** True for a background-only feature, which the foreground sequence passes over. */
    protected abstract boolean isBackgroundOnly();

    public abstract FeaturePermissionEnum getPermission();

    public abstract Class<? extends Fragment> getFragmentClass();

    public abstract String getName();

    public abstract Class<? extends AbstractProminentDisclosureFragment> getDisclosureClass();

    /** The preference that records the accepted disclosure; null when none is needed. */
    public abstract PreferenceKey getRequirement();

    public abstract void startFeature(CoreAppFeatureStatusCallbackInterface completionHandler);

    /**
     * True only when a requirement exists and its preference is not true. An unset preference
     * reads as false, so a fresh install needs the disclosure.
     */
    public boolean needsDisclosure() {
        PreferenceKey requirement = getRequirement();
        return requirement != null && !PreferenceUtil.getBoolean(SavvyConnectApplication.getAppContext(), requirement, false);
    }

    /**
     * A feature with no requirement ignores this call and stores nothing. Calling it twice just
     * writes true again.
     */
    public void enable() {
        PreferenceKey requirement = getRequirement();
        if (requirement != null) {
            PreferenceUtil.setBoolean(SavvyConnectApplication.getAppContext(), requirement, true);
        }
    }

    /** Starts the feature on the main thread, after the caller returns. */
    public void startFeatureAsync(CoreAppFeatureStatusCallbackInterface completionHandler) {
        // A new Handler is made for each call. Posting even from the main thread delays
        // startFeature until the current message has finished, and completionHandler is passed
        // through unchanged.
        new Handler(Looper.getMainLooper()).post(() -> startFeature(completionHandler));
    }

    @Override
    public String toString() {
        // Lets a list of features print by name, which describe in the graph relies on.
        return getName();
    }
}
