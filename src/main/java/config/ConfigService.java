/*
 * Resolves the configuration in three steps: the in-memory copy, then the JSON stored under
 * getDataType, then the subclass default. A fetch replaces the memory copy and the stored JSON
 * together under the object lock. It then hands the new object to persistConfiguration and to
 * every listener outside the lock. The worker reschedules itself after each forced fetch, using
 * the interval the subclass resolves.
 */
package config;

import android.content.Context;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.workmanager.LuthWorkManager;
import com.dalvador.client.workmanager.LuthWorker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import activation.DeviceActivationManager;
import app.device.PreferenceKey;
import app.time.PreferenceUtil;
import background.BackgroundTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A configuration that a worker fetches from a server at the interval the configuration itself
 * gives. The subclass says how to fetch it and where it is kept; this class keeps it in the
 * preferences, tells the listeners of each new one and keeps the configuration worker scheduled
 * while it is permitted to run.
 */
public abstract class ConfigService<T> implements BackgroundTask {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigService.class);

    /**
     * Copy-on-write, so each notification walks a snapshot and a listener added meanwhile does not
     * disturb it.
     */
    private final List<ConfigListener<T>> listeners = new CopyOnWriteArrayList<>();
    private final LuthWorkManager configWorkManager;
    /**
     * Null until it is read from the preferences or fetched; guarded by this object's lock.
     */
    private T configuration;

    protected ConfigService() {
        // Runs the subclass getters from the superclass constructor, so their results must not
        // depend on subclass fields, which are not yet assigned at this point.
        configWorkManager = new LuthWorkManager(getWorkerClass(), true, getContext(), getWorkerNameResId());
    }

    /** The configuration used until one is fetched; may be null. */
    protected abstract T createDefaultConfiguration();

    /** Called with each newly fetched configuration once it is kept. */
    protected abstract void persistConfiguration(T config);

    /** Fetches the configuration from the server; null when that fails. */
    protected abstract T retrieveConfigurationFromService();

    /** Seconds between fetches. */
    protected abstract int resolveConfigUpdateInterval();

    protected abstract Class<T> getConfigurationClass();

    protected abstract FeaturePermissionEnum getFeaturePermission();

    protected abstract PreferenceKey getDataType();

    protected abstract Class<? extends LuthWorker> getWorkerClass();

    protected abstract int getWorkerNameResId();

    protected abstract boolean isEnabled();

    private static Context getContext() {
        return SavvyConnectApplication.getAppContext();
    }

    /**
     * The kept configuration, or the default when none was fetched yet.
     */
    public synchronized T getConfig() {
        if (configuration == null) {
            // Only reached while nothing is cached. Gson parses the JSON that fetchConfiguration
            // stored back into the configuration class.
            String json = PreferenceUtil.getString(getContext(), getDataType(), null);
            if (json != null) {
                try {
                    configuration = new Gson().fromJson(json, getConfigurationClass());
                } catch (JsonSyntaxException e) {
                    // Unreadable stored JSON is logged and left in place. The cache stays null, so
                    // every later call parses it again and falls back to the default.
                    LOG.error(String.format("getConfig unable to read '%s': '%s'", getDataType(), e.getMessage()));
                }
            }
        }
        // The default is never cached, so while nothing is stored, a subclass that builds a new
        // object returns a different one on each call.
        return configuration != null ? configuration : createDefaultConfiguration();
    }

    /**
     * Fetches the configuration when asked to or when none is kept; null when the fetch fails.
     */
    public T fetchConfiguration(boolean forceUpdate) {
        synchronized (this) {
            // A non-forced call looks only at the in-memory cache, not the preferences. After a
            // restart it therefore fetches even though a stored copy exists.
            if (!forceUpdate && configuration != null) {
                return configuration;
            }
        }
        // The server fetch runs outside the lock, so getConfig callers are not blocked while it
        // waits on the network.
        T config = retrieveConfigurationFromService();
        if (config == null) {
            LOG.warn(String.format("fetchConfiguration got no configuration for '%s'", getDataType()));
            return null;
        }
        synchronized (this) {
            configuration = config;
            // The cache and the stored JSON change together under the lock, so getConfig never
            // sees one updated without the other.
            PreferenceUtil.setString(getContext(), getDataType(), new Gson().toJson(config));
        }
        // Persisting and notifying run outside the lock, so slow listeners do not hold up other
        // threads calling getConfig.
        persistConfiguration(config);
        notifyListeners(config);
        return config;
    }

    /**
     * The configuration worker's run: fetch, then run again after the update interval.
     */
    @Override
    public void executeBackgroundWork() {
        if (!isWorkerPermittedToRun()) {
            LOG.info(String.format("executeBackgroundWork for '%s' is not permitted to run", getDataType()));
            return;
        }
        // Always forced, so each run reaches the server even when a configuration is cached. The
        // reschedule happens whether or not the fetch succeeded.
        fetchConfiguration(true);
        configWorkManager.rescheduleWorker(getContext(), resolveConfigUpdateInterval());
    }

    public void doWorkNow(LuthWorker worker) {
        executeBackgroundWork();
    }

    /**
     * Schedules the configuration worker, to run at once or after the update interval.
     */
    public void ensureWorkerRunningIfPermitted(boolean runNow) {
        if (isWorkerPermittedToRun()) {
            // A delay of 0 asks for a run at once; otherwise the first run waits one update
            // interval.
            configWorkManager.ensureScheduledAtInterval(getContext(), runNow ? 0 : resolveConfigUpdateInterval());
        }
    }

    /**
     * Enabled, the device activated and the feature, when there is one, granted.
     */
    protected boolean isWorkerPermittedToRun() {
        FeaturePermissionEnum permission = getFeaturePermission();
        return isEnabled() && DeviceActivationManager.deviceHasBeenActivated()
                && (permission == null || SavvyConnectApplication.getFeaturePermissionsManager().isGranted(permission));
    }

    /**
     * Tells the listeners of the current configuration and keeps the worker scheduled.
     */
    public void onStart(boolean runNow) {
        T config = getConfig();
        // Only a non-null configuration is announced. A null default with nothing stored notifies
        // nobody, but the worker is still scheduled when permitted.
        if (config != null) {
            notifyListeners(config);
        }
        ensureWorkerRunningIfPermitted(runNow);
    }

    public void onReboot() {
        // After a reboot the worker is asked to run at once rather than after the interval.
        onStart(true);
    }

    public void onScreenUnlock() {
        // An unlock notifies no listeners; it only keeps the worker scheduled at the normal
        // interval.
        ensureWorkerRunningIfPermitted(false);
    }

    public void addListener(ConfigListener<T> listener) {
        // Duplicates are not filtered, so a listener added twice is notified twice.
        listeners.add(listener);
    }

    private void notifyListeners(T config) {
        for (ConfigListener<T> listener : listeners) {
            listener.onConfigurationUpdate(config);
        }
    }
}
