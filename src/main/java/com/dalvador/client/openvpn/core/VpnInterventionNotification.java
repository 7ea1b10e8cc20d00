/*
 * Defines the notification that asks the user to step in with the VPN. Each override supplies one
 * value the UserNotification base class asks for: the urgent membership-status channel, two string
 * resources, and the VPN connection status fragment as the target.
 */
package com.dalvador.client.openvpn.core;

import android.content.Context;

import com.dalvador.client.R;
import app.notification.ChannelId;
import app.notification.InterventionNotificationId;
import app.notification.UserNotification;
import com.dalvador.client.ui.fragment.BaseFragment;
import com.dalvador.client.ui.fragment.VPNConnectionStatusFragment;

public class VpnInterventionNotification extends UserNotification {
    /**
     * The id goes to the base class, and VpnStarter keeps the resulting object so it can cancel
     * the same notification later.
     */
    public VpnInterventionNotification(InterventionNotificationId id) {
        super(id);
    }

    @Override
    protected ChannelId getChannel() {
        return ChannelId.URGENT_MEMBERSHIP_STATUS_NOTIFICATION_CHANNEL;
    }

    @Override
    protected String getTitle(Context context) {
        return context.getString(R.string.notification_message_vpn_user_intervention);
    }

    @Override
    protected String getText(Context context) {
        return context.getString(R.string.notifcation_title);
    }

    @Override
    protected Class<? extends BaseFragment> getTargetFragment() {
        return VPNConnectionStatusFragment.class;
    }
}
