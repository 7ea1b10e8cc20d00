/*
 * Obtains the Firebase push token, stores it in preferences under KEY_FCM_TOKEN and asks the SNS
 * endpoint manager to schedule its work. Both Firebase's token callback and an explicit
 * updateFcmToken request end in storeToken.
 */
package com.dalvador.client.notification;

import com.dalvador.client.SavvyConnectApplication;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import app.device.PreferenceKey;
import app.time.PreferenceUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps this installation's push registration token in the preferences (FCMToken), where the SNS
 * endpoint registration reads it; each stored token has that registration scheduled.
 */
public class FCMService extends FirebaseMessagingService {
    private static final Logger LOG = LoggerFactory.getLogger(FCMService.class);

    /**
     * Asks for the token unless one is kept and no refresh is forced.
     */
    public static void updateFcmToken(boolean forceRefresh) {
        String storedToken = PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.KEY_FCM_TOKEN, null);
        if (storedToken != null && !forceRefresh) {
            LOG.info("updateFcmToken keeps the stored token");
            return;
        }
        // This is asynchronous: the token is stored later, in the success callback. A failed
        // request has no listener and leaves the stored value unchanged.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(FCMService::storeToken);
    }

    @Override
    public void onNewToken(String token) {
        storeToken(token);
    }

    private static void storeToken(String token) {
        LOG.info("storeToken storing a new push registration token");
        // The token is saved before scheduling, so it is already stored when the work is
        // scheduled; the token itself is not logged.
        PreferenceUtil.setString(SavvyConnectApplication.getAppContext(), PreferenceKey.KEY_FCM_TOKEN, token);
        SavvyConnectApplication.getSnsEndpointManager().scheduleWork();
    }
}
