/*
 * Gives each intervention notification a fixed int id, which UserNotification uses to post, detect
 * and cancel it.
 */
package app.notification;

public enum InterventionNotificationId {
    VPN_USER_INTERVENTION_NOTIFICATION(32),
    ACCESSIBILITY_USER_INTERVENTION_NOTIFICATION(33),
    HIBERNATION_USER_INTERVENTION_NOTIFICATION(34);
    private final int value;
    InterventionNotificationId(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
