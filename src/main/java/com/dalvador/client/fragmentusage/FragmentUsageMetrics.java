/*
 * Accumulates lifecycle counts and total resumed time for one fragment name; FragmentUsageTracker
 * calls the package-private hooks with the current time.
 */
package com.dalvador.client.fragmentusage;

import androidx.annotation.Keep;

/**
 * How often one screen went through each step of its life, and how long it was in front. Sent in
 * the pulse report; the field names are the JSON keys.
 */
@Keep
public class FragmentUsageMetrics {
    private final String fragmentName;
    private int attachedCount;
    private int createdCount;
    private int resumedCount;
    private int pausedCount;
    private int destroyedCount;
    private int detachedCount;
    private long resumedDurationMs;
    /**
     * transient keeps this working value out of the serialized report.
     */
    private transient long lastResumedTimeMs;

    FragmentUsageMetrics(String fragmentName) {
        this.fragmentName = fragmentName;
    }

    void onAttached() {
        attachedCount++;
    }

    void onCreated() {
        createdCount++;
    }

    void onResumed(long nowMs) {
        resumedCount++;
        lastResumedTimeMs = nowMs;
    }

    void onPaused(long nowMs) {
        pausedCount++;
        // A pause with no open resume adds nothing. For example, a resume at 10000 ms and a pause
        // at 12500 ms add 2500 ms, and the reset to 0 makes a repeated pause add nothing.
        if (lastResumedTimeMs > 0) {
            resumedDurationMs += nowMs - lastResumedTimeMs;
            lastResumedTimeMs = 0;
        }
    }

    void onDestroyed() {
        destroyedCount++;
    }

    void onDetached() {
        detachedCount++;
    }
}
