/*
 * Declares the accessibility service with both callbacks empty, so system events and interruptions
 * are ignored; enabling the service in settings is its only effect.
 */
package com.dalvador.client.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service, which the user turns on for activity tracking. Its presence in
 * the enabled services is what AccessibilityHelper reports; it handles no events itself.
 */
public class ActivityTrackingService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
