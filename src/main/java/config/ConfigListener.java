/*
 * A single-method callback typed by the configuration class, so listeners receive the
 * configuration without casting.
 */
package config;

/**
 * Told when a configuration is loaded or updated.
 */
public interface ConfigListener<T> {
    void onConfigurationUpdate(T configuration);
}
