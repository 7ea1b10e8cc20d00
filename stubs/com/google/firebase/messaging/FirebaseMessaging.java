/*
 * Stand-in for Firebase Cloud Messaging, which is not served by a public registry and whose
 * servers can't be had here. It makes this installation's registration token itself: a random one,
 * kept for the life of the process, as FCM keeps one per installation until it is rotated.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Returns an already-completed task with a locally made token; Firebase fetches it from FCM
     * asynchronously.
     */
    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return Tasks.forResult(token);
    }
}
