/*
 * Relays one show-notification signal to every registered listener on reboot, on screen unlock, or
 * when the user opts in to the post-notification permission. The constructor registers the manager
 * with MainActivity as a permission-opt listener so that opt-in results reach onOptChanged.
 * Registration, removal and dispatch all share one synchronized set.
 */
package app.notification;

import com.dalvador.client.ui.MainActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import permission.PermissionOptListener;

public class NotificationDisplayManager implements PermissionOptListener {

    private static final Logger log = LoggerFactory.getLogger(NotificationDisplayManager.class);

    private final Set<NotificationDisplayListener> listeners;

    public NotificationDisplayManager() {
        // Being a set, it ignores duplicate registrations, so each listener is called at most once
        // per dispatch; synchronizedSet guards add and remove, but iteration still needs its lock.
        this.listeners = Collections.synchronizedSet(new HashSet<>());
        MainActivity.registerPermissionOptListener(this);
    }

    private void notifyListeners() {
        log.info("notifyListenersToShowNotification START");
        // Holding the set's lock while iterating stops a concurrent register or unregister from
        // changing the set mid-loop; listener callbacks run while that lock is held.
        synchronized (listeners) {
            for (NotificationDisplayListener listener : listeners) {
                log.info(String.format("notifyListenersToShowNotification calling showNotification for listener %s", listener));
                listener.showNotification();
            }
        }
        log.info("notifyListenersToShowNotification DONE");
    }

    public void onReboot() {
        log.info("onReboot START");
        notifyListeners();
        log.info("onReboot DONE");
    }

    public void onScreenUnlock() {
        log.info("onScreenUnlock START");
        notifyListeners();
        log.info("onScreenUnlock DONE");
    }

    public void registerListener(NotificationDisplayListener listener) {
        log.info("registerNotificationDisplayListener START");
        listeners.add(listener);
        log.info("registerNotificationDisplayListener DONE");
    }

    public void unregisterListener(NotificationDisplayListener listener) {
        log.info("unregisterNotificationDisplayListener START");
        listeners.remove(listener);
        log.info("unregisterNotificationDisplayListener DONE");
    }

    @Override
    public void onOptChanged(final int requestCode, final OptType optType) {
        log.info("onPermissionRequestDismissed START");
        // Only the post-notification request code followed by an opt-in triggers a dispatch;
        // opt-outs and other request codes are only logged.
        if (requestCode == MainActivity.POST_NOTIFICATION_REQUEST_CODE.intValue()) {
            log.info("onPermissionRequestDismissed sees request code is for POST_NOTIFICATION");
            if (OptType.OPT_IN.equals(optType)) {
                log.info("onPermissionRequestDismissed sees user opted in");
                notifyListeners();
            }
        }
        log.info("onPermissionRequestDismissed DONE");
    }
}
