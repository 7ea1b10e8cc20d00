/*
 * Fills in the hooks UserNotification calls to build an intervention notification: the channel it
 * posts on, its title and text from string resources, and the fragment a tap opens. Each hook
 * gives a fixed answer, so instances differ only by their InterventionNotificationId.
 */
package accessibility.notification;

import android.content.Context;

import com.dalvador.client.R;
import com.dalvador.client.ui.fragment.BaseFragment;
import com.dalvador.client.ui.fragment.permissionrequest.PermissionRequestEnableActivityTrackingFragment;

import app.notification.ChannelId;
import app.notification.InterventionNotificationId;
import app.notification.UserNotification;

/**
 * User notification on the urgent membership status channel asking to turn activity tracking
 * back on. Tapping it leads to the activity tracking permission request screen.
 */
public class UserInterventionNotification extends UserNotification {

    /**
     * The id goes straight to the base class; this class keeps no state of its own.
     */
    public UserInterventionNotification(InterventionNotificationId id) {
        super(id);
    }

    @Override
    protected ChannelId getChannel() {
        return ChannelId.URGENT_MEMBERSHIP_STATUS_NOTIFICATION_CHANNEL;
    }

    @Override
    protected String getTitle(Context context) {
        // Both strings are read through the given Context on each call, so they follow the
        // device's current language.
        return context.getString(R.string.notification_message_accessibility);
    }

    @Override
    protected String getText(Context context) {
        return context.getString(R.string.app);
    }

    @Override
    protected Class<? extends BaseFragment> getTargetFragment() {
        return PermissionRequestEnableActivityTrackingFragment.class;
    }
}
