/*
 * Base class for a server-fetched configuration of type T. fetchConfig is the only path that takes
 * in a new value: it calls retrieveConfig, keeps the result in memory and, when isPersistent, as
 * Gson JSON under getConfigKey, then calls updateConfig, tells the listeners and makes sure the
 * refresh worker is scheduled. getConfig, load, refresh and the worker's onWorkerRun all go
 * through it, and getCachedConfig reads the persisted JSON back lazily.
 */
package app.config;

import android.content.Context;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.workmanager.LuthWorkManager;
import com.dalvador.client.workmanager.LuthWorker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.device.PreferenceKey;
import app.time.PreferenceUtil;
import config.ConfigListener;
import executor.AppExecutors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A configuration fetched from a server. The subclass says how to fetch it, where to keep it and
 * how often to fetch it again; this class keeps it (in memory, and in the preferences when
 * persistent), tells the listeners of each new one and re-arms the subclass's refresh worker.
 */
public abstract class ConfigService<T> {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigService.class);

    /**
     * Copy-on-write, so listeners can be added or removed while a fetch on another thread is
     * notifying.
     */
    private final List<ConfigListener<T>> listeners = new CopyOnWriteArrayList<>();
    private final LuthWorkManager workManager;
    /**
     * Guarded by this object's monitor. It is null until a fetch succeeds or the persisted copy is
     * read.
     */
    private T cachedConfig;

    protected ConfigService() {
        // getWorkerClass and getWorkerNameResId run here, before the subclass's own fields are
        // set, so they should return constants.
        workManager = new LuthWorkManager(getWorkerClass(), true, getContext(), getWorkerNameResId());
    }

    /** Called with each newly fetched configuration, before the listeners hear of it. */
    protected abstract void updateConfig(T config);

    /** Fetches the configuration from the server; null when that fails. */
    protected abstract T retrieveConfig();

    protected abstract int getRefreshIntervalSecs();

    protected abstract boolean isPersistent();

    protected abstract T defaultConfig();

    protected abstract Class<T> getConfigClass();

    /** The feature that must be granted for the refresh worker to fetch; null when none. */
    protected abstract FeaturePermissionEnum getFeaturePermission();

    protected abstract PreferenceKey getConfigKey();

    protected abstract Class<? extends LuthWorker> getWorkerClass();

    protected abstract int getWorkerNameResId();

    private static Context getContext() {
        return SavvyConnectApplication.getAppContext();
    }

    /**
     * The last configuration fetched, or null when there is none.
     */
    public synchronized T getCachedConfig() {
        // The preferences are read only while nothing is in memory, so after a successful read or
        // fetch, later calls return the in-memory object.
        if (cachedConfig == null && isPersistent()) {
            String json = PreferenceUtil.getString(getContext(), getConfigKey(), null);
            if (json != null) {
                try {
                    // Unparseable JSON is logged and left in the preferences; cachedConfig stays
                    // null, so the next call tries to read it again.
                    cachedConfig = new Gson().fromJson(json, getConfigClass());
                } catch (JsonSyntaxException e) {
                    LOG.error(String.format("getCachedConfig unable to read '%s': '%s'", getConfigKey(), e.getMessage()));
                }
            }
        }
        return cachedConfig;
    }

    /**
     * Fetches the configuration when asked to or when none is kept. A forced fetch that fails
     * gives null; otherwise a failed fetch gives the default.
     */
    public T getConfig(boolean forceUpdate) {
        if (!forceUpdate) {
            T cached = getCachedConfig();
            if (cached != null) {
                return cached;
            }
        }
        T config = fetchConfig();
        // Example: not forced, nothing kept, and the fetch fails. The default is returned but not
        // stored, so the next call fetches again.
        if (config == null && !forceUpdate) {
            config = defaultConfig();
        }
        return config;
    }

    /**
     * Like getConfig, but the listeners also hear of a configuration that was not fetched anew.
     */
    public void load(boolean forceUpdate) {
        // Short-circuit: fetchConfig runs only when forced or when nothing is kept. For example,
        // an unforced call with a kept value skips the fetch and goes to the branch below, which
        // hands the kept value to the listeners.
        boolean fetched = (forceUpdate || getCachedConfig() == null) && fetchConfig() != null;
        // A successful fetch has already notified and scheduled, so this branch covers both no
        // fetch and a failed fetch. A failed forced fetch still hands listeners the previously
        // kept value, or else the default.
        if (!fetched) {
            T config = getCachedConfig();
            if (config == null) {
                config = defaultConfig();
            }
            if (config != null) {
                notifyListeners(config);
            }
            // Scheduling here means a configuration that was never fetched still gets a refresh
            // worker.
            workManager.ensureScheduledAtInterval(getContext(), getRefreshIntervalSecs());
        }
    }

    /** Fetches anew in the background. */
    public void refresh() {
        // The result is discarded. Callers learn of a new value only through their listeners, and
        // a failure leaves nothing but the warning.
        AppExecutors.getInstance().execute(() -> getConfig(true));
    }

    /** Drops the kept configuration and loads it anew. */
    public void reset() {
        // Clearing first makes a failed fetch in load fall back to the default rather than the old
        // value.
        deleteCache();
        load(true);
    }

    public synchronized void deleteCache() {
        cachedConfig = null;
        // Both the memory copy and the preference copy go, so getCachedConfig can't reload the old
        // JSON.
        PreferenceUtil.removeKey(getContext(), getConfigKey());
    }

    /**
     * The refresh worker's run: fetch when the feature is granted, then run again after the
     * refresh interval.
     */
    public void onWorkerRun(LuthWorker worker) {
        FeaturePermissionEnum permission = getFeaturePermission();
        // A null permission means the fetch is never gated.
        if (permission != null && !SavvyConnectApplication.getFeaturePermissionsManager().isGranted(permission)) {
            LOG.info(String.format("onWorkerRun for '%s' sees %s not granted, will not fetch", worker.getWorkerName(), permission));
            // This return also skips rescheduleWorker below.
            return;
        }
        fetchConfig();
        // The worker is rescheduled whether or not the fetch succeeded, so a failed fetch is tried
        // again after one interval.
        workManager.rescheduleWorker(getContext(), getRefreshIntervalSecs());
    }

    public void addListener(ConfigListener<T> listener) {
        listeners.add(listener);
    }

    public void removeListener(ConfigListener<T> listener) {
        listeners.remove(listener);
    }

    private T fetchConfig() {
        T config = retrieveConfig();
        if (config == null) {
            LOG.warn(String.format("fetchConfig got no configuration for '%s'", getConfigKey()));
            return null;
        }
        // Only the store happens under the lock. updateConfig, the listeners and scheduling run
        // outside it, so slow listeners don't hold up other threads calling getCachedConfig or
        // deleteCache.
        synchronized (this) {
            cachedConfig = config;
            if (isPersistent()) {
                PreferenceUtil.setString(getContext(), getConfigKey(), new Gson().toJson(config));
            }
        }
        // updateConfig runs before the listeners, so subclass state already reflects the new value
        // when they hear of it.
        updateConfig(config);
        notifyListeners(config);
        workManager.ensureScheduledAtInterval(getContext(), getRefreshIntervalSecs());
        return config;
    }

    private void notifyListeners(T config) {
        for (ConfigListener<T> listener : listeners) {
            listener.onConfigurationUpdate(config);
        }
    }
}
