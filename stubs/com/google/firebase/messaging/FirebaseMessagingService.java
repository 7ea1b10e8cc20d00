/*
 * Stand-in for Firebase Cloud Messaging's service base class (see FirebaseMessaging): the service
 * the system starts for a new registration token.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    /**
     * Returns no binder, unlike Firebase's service, which binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
