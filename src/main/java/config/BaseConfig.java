/*
 * Gives every configuration class one shared accessor, so code can read the refresh interval
 * without knowing the concrete type.
 */
package config;

import androidx.annotation.Keep;

/**
 * Base of the configurations the app fetches from its servers. Each tells how often, in seconds,
 * it is to be fetched again.
 */
@Keep
public abstract class BaseConfig {
    public abstract int getRefreshInterval();
}
