/*
 * Holds two pulse interval values that Gson fills from the JSON keys named in the SerializedName
 * annotations, and gives them value equality. equals and hashCode use the same two fields, so
 * equal objects hash alike.
 */
package com.dalvador.core.service.pulse.domain;

import androidx.annotation.Keep;

import config.BaseConfig;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

/**
 * JavaBean to hold the pulse configuration intervals.
 * 
 */
@Keep
public class PulseConfiguration extends BaseConfig
{
    @SerializedName("pulseConfigUpdateInterval")
    private int pulseConfigUpdateInterval;

    @SerializedName("pulseInterval")
    private int pulseInterval;

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        // Comparing exact classes means a subclass instance is never equal to a plain
        // PulseConfiguration, even when both intervals match.
        if ((obj == null) || (this.getClass() != obj.getClass()))
            return false;

        PulseConfiguration other = (PulseConfiguration)obj;

        return
            (this.pulseConfigUpdateInterval == other.pulseConfigUpdateInterval) &&
            (this.pulseInterval == other.pulseInterval);
    }

    public int getPulseConfigUpdateInterval()
    {
        return this.pulseConfigUpdateInterval;
    }

    public int getPulseInterval()
    {
        return this.pulseInterval;
    }

    /**
     * Returns the same field as getPulseConfigUpdateInterval, so the two getters always agree.
     */
    public int getRefreshInterval() { return this.pulseConfigUpdateInterval; }

    @Override
    public int hashCode()
    {
        // The two ints are hashed in a fixed order, so the result depends on which value sits in
        // which field.
        return Objects.hash(this.pulseConfigUpdateInterval, this.pulseInterval);
    }

    public void setPulseConfigUpdateInterval(int pulseConfigUpdateInterval)
    {
        this.pulseConfigUpdateInterval = pulseConfigUpdateInterval;
    }

    public void setPulseInterval(int pulseInterval)
    {
        this.pulseInterval = pulseInterval;
    }

    @Override
    public String toString()
    {
        return "PulseConfiguration{" +
                "pulseConfigUpdateInterval=" + this.pulseConfigUpdateInterval +
                ", pulseInterval=" + this.pulseInterval +
                '}';
    }
}
