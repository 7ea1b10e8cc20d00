/*
 * Answers whether the activity tracking service appears in the system's list of enabled
 * accessibility services, and watches that setting for changes. The singleton's constructor
 * registers a ContentObserver on a private HandlerThread, so each change runs notifyListeners on
 * that thread. notifyListeners rereads the setting and passes the result to each listener in turn.
 */
package app.callback;

import android.content.ComponentName;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.accessibility.ActivityTrackingService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Whether the app's accessibility (activity tracking) service is turned on in the system settings.
 * Listeners are told, in order on the helper's own thread (they may fetch from the server), each
 * time the setting changes.
 */
public class AccessibilityHelper {
    private static final Logger LOG = LoggerFactory.getLogger(AccessibilityHelper.class);
    private static AccessibilityHelper instance;

    /**
     * CopyOnWriteArrayList lets addListener run on any thread while the observer thread iterates;
     * the code offers no way to remove a listener.
     */
    private final List<BooleanCallback> listeners = new CopyOnWriteArrayList<>();

    private AccessibilityHelper() {
        // The thread is started here and never quit, so it stays alive along with the registered
        // observer.
        HandlerThread listenerThread = new HandlerThread("AccessibilityHelper");
        listenerThread.start();
        // Passing false watches only the setting's own URI, not URIs below it.
        SavvyConnectApplication.getAppContext().getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), false,
                new ContentObserver(new Handler(listenerThread.getLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        notifyListeners();
                    }
                });
    }

    /**
     * Synchronized so that two first callers can't both build an instance and register two
     * observers.
     */
    public static synchronized AccessibilityHelper getInstance() {
        if (instance == null) {
            instance = new AccessibilityHelper();
        }
        return instance;
    }

    public boolean isServiceActive() {
        String enabledServices = Settings.Secure.getString(SavvyConnectApplication.getAppContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServices == null) {
            return false;
        }
        ComponentName ourService = new ComponentName(SavvyConnectApplication.getAppContext(), ActivityTrackingService.class);
        // The setting is a colon-separated list of flattened component names, e.g.
        // "pkg/pkg.A:other/other.B". Each entry is parsed and compared by package and class.
        for (String service : enabledServices.split(":")) {
            // unflattenFromString gives null for an entry it can't parse, and equals(null) is
            // false, so such entries are skipped.
            if (ourService.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }

    public void addListener(BooleanCallback listener) {
        listeners.add(listener);
    }

    private void notifyListeners() {
        // The state is read anew rather than taken from the change event, so every listener in one
        // round sees the same value.
        boolean active = isServiceActive();
        LOG.info(String.format("notifyListeners sees the accessibility service is%s active", active ? "" : " NOT"));
        for (BooleanCallback listener : listeners) {
            listener.onResult(active);
        }
    }
}
