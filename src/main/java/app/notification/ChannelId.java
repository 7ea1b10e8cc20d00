/*
 * Maps each notification channel constant to the string id that UserNotification passes to
 * NotificationCompat.Builder as its channel.
 */
package app.notification;

public enum ChannelId {
    URGENT_MEMBERSHIP_STATUS_NOTIFICATION_CHANNEL("membership_status_messages"),
    PARTICIPATION_INCENTIVE_OFFERS_CHANNEL("participation_incentive_offers");
    private final String value;
    ChannelId(String value) {
        this.value = value;
    }
    public String getValue() {
        return value;
    }
}
