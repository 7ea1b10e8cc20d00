/*
 * Holds three hibernation intervals parsed from JSON, each of them optional: the getters
 * substitute a class default when a field is null. equals and hashCode compare the raw fields, and
 * toString renders them as JSON.
 */
package com.dalvador.core.service.mobile.domain;

import androidx.annotation.Keep;

import com.google.gson.Gson;

import config.BaseConfig;

import java.util.Objects;

@Keep
public class HibernationConfigProperties extends BaseConfig {
    /**
     * The defaults are 30 for the check interval, 5 * 60 = 300 for notifications and 15 * 10 = 150
     * for the fetch interval.
     */
    public static final int DEFAULT_CHECK_INTERVAL = 30;
    public static final int DEFAULT_NOTIFICATION_INTERVAL = 5 * 60;
    public static final int DEFAULT_REFRESH_INTERVAL_MINUTES = 15 * 10;

    /**
     * Boxed Integer, so an absent JSON key stays null and the getter falls back to its default.
     */
    private final Integer hibernationCheckInterval;
    private final Integer hibernationNotificationInterval;
    private final Integer hibernationConfigurationFetchInterval;

    public HibernationConfigProperties(Integer hibernationCheckInterval,
                                       Integer hibernationNotificationInterval,
                                       Integer hibernationConfigurationFetchInterval) {
        this.hibernationCheckInterval = hibernationCheckInterval;
        this.hibernationNotificationInterval = hibernationNotificationInterval;
        this.hibernationConfigurationFetchInterval = hibernationConfigurationFetchInterval;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HibernationConfigProperties that = (HibernationConfigProperties) o;
        // This compares the raw fields, not the getter values, so a null check interval and an
        // explicit 30 are unequal even though both getters return 30.
        return Objects.equals(hibernationCheckInterval, that.hibernationCheckInterval) && Objects.equals(hibernationNotificationInterval, that.hibernationNotificationInterval) && Objects.equals(hibernationConfigurationFetchInterval, that.hibernationConfigurationFetchInterval);
    }

    public Integer getHibernationCheckInterval() {
        return hibernationCheckInterval != null ? hibernationCheckInterval : DEFAULT_CHECK_INTERVAL;
    }

    public Integer getHibernationNotificationInterval() {
        return hibernationNotificationInterval != null ? hibernationNotificationInterval : DEFAULT_NOTIFICATION_INTERVAL;
    }

    /**
     * A fetch interval missing from the JSON gives the default.
     */
    public int getRefreshInterval() {
        // The result is unboxed into an int; for example, a null fetch interval gives 150.
        return hibernationConfigurationFetchInterval != null ? hibernationConfigurationFetchInterval : DEFAULT_REFRESH_INTERVAL_MINUTES;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hibernationCheckInterval, hibernationNotificationInterval, hibernationConfigurationFetchInterval);
    }

    @Override
    public String toString() {
        // Gson leaves out the static defaults and, by default, any null field.
        return (new Gson()).toJson(this);
    }
}
