/*
 * Base for a notification that is built once, posted under a fixed id from
 * InterventionNotificationId, and later cancelled by that id. Subclasses supply the channel,
 * title, text and the fragment opened on tap, and may override the icon, auto-cancel and alert
 * behaviour. sendNotification builds the Notification lazily on its first call and caches it, then
 * posts it and logs a posted or reposted interaction event depending on whether a notification
 * with the same id is already showing. cancelNotification removes it by id and logs a cancel
 * event.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import app.interaction.InteractionEvent;

import com.dalvador.client.R;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.BaseFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UserNotification {

    private static final Logger log = LoggerFactory.getLogger(UserNotification.class);

    private final InterventionNotificationId notificationId;
    /**
     * Filled on the first sendNotification and reused afterwards, so later changes in title, text
     * or channel do not reach reposts.
     */
    private Notification notification;

    public UserNotification(InterventionNotificationId notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Gathers the subclass hooks into a builder on the subclass's channel. The title fills both
     * the content title and the expanded big-text style, and is passed with the target fragment's
     * simple class name to MainActivity.createNotificationIntent to form the tap intent.
     */
    private Notification buildNotification(final Context context) {
        log.info("buildNotification START");
        final String title = getTitle(context);
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(SavvyConnectApplication.getAppContext(), getChannel().getValue());
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(title));
        builder.setContentText(getText(context));
        builder.setContentTitle(getTitle(context));
        // With true, updates to an already shown notification with the same id do not sound or
        // vibrate again.
        builder.setOnlyAlertOnce(isAlertable());
        builder.setAutoCancel(isAutoCancel());
        builder.setSmallIcon(getIconResId());
        builder.setContentIntent(
                MainActivity.createNotificationIntent(context,
                        getTargetFragment().getSimpleName(),
                        title));
        log.info("buildNotification DONE");
        return builder.build();
    }

    /**
     * getActiveNotifications exists only from API 23 (M); on older versions this returns false, so
     * every post there is logged as a first post.
     */
    private boolean isNotificationActive(final NotificationManager notificationManager,
                                         final int notificationIdValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final StatusBarNotification[] activeNotifications =
                    notificationManager.getActiveNotifications();
            // Matches on the numeric id alone; the tag and package of the active notification are
            // not checked.
            for (final StatusBarNotification statusBarNotification : activeNotifications) {
                if (statusBarNotification.getId() == notificationIdValue) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean isAlertable() {
        return true;
    }

    protected abstract ChannelId getChannel();

    protected abstract String getTitle(final Context context);

    protected abstract String getText(final Context context);

    protected abstract Class<? extends BaseFragment> getTargetFragment();

    protected int getIconResId() {
        return R.drawable.icon_notification_inactive;
    }

    protected boolean isAutoCancel() {
        return true;
    }

    /**
     * Cancels by id whether or not anything was posted; the cancel event is logged whenever a
     * NotificationManager is available, even if nothing was showing.
     */
    public void cancelNotification(final Context context) {
        log.info("cancelNotification START");
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            log.error("cancelNotification was unable to access the NotificationManager, aborting");
        } else {
            final int notificationIdValue = notificationId.getValue();
            log.info(String.format("cancelNotification cancelling notification with id '%s': '%s'",
                    notificationIdValue,
                    String.valueOf(notification)));
            notificationManager.cancel(notificationIdValue);
            final String notificationTitle = getTitle(context);
            SavvyConnectApplication.getUserInteractionEventManager()
                    .logEvent(InteractionEvent.USER_NOTIFICATION_CANCELLED, notificationTitle);
        }
        log.info("cancelNotification DONE");
    }

    public void sendNotification(final Context context) {
        log.info("sendNotification START");
        if (notification == null) {
            notification = buildNotification(context);
        }
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            log.error("sendNotification was unable to access the NotificationManager, aborting");
        } else {
            final int notificationIdValue = notificationId.getValue();
            final boolean isNotificationActive =
                    isNotificationActive(notificationManager, notificationIdValue);
            log.info(String.format("sendNotification posting '%s' notification with id '%s': '%s'",
                    isNotificationActive ? "ALREADY ACTIVE" : "NON ACTIVE",
                    notificationIdValue,
                    notification.toString()));
            // Posting with an id that is already showing replaces that notification instead of
            // adding a second one.
            notificationManager.notify(notificationIdValue, notification);
            final String notificationTitle = getTitle(context);
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(isNotificationActive
                    ? InteractionEvent.USER_NOTIFICATION_REPOSTED
                    : InteractionEvent.USER_NOTIFICATION_POSTED,
                    notificationTitle);
        }
        log.info("sendNotification DONE");
    }

    @Override
    public String toString() {
        return "UserNotification{" +
                "notificationIdEnum=" + notificationId +
                ", notification=" + notification +
                '}';
    }

}
