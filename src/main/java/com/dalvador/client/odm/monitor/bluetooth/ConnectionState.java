/*
 * Pairs a Bluetooth profile with its connection state as a small value object. Equality and
 * hashing use both fields, while the identity key is the profile alone.
 */
package com.dalvador.client.odm.monitor.bluetooth;

import androidx.annotation.Keep;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

import common.IdentifiableItem;

@Keep
public class ConnectionState implements IdentifiableItem
{
    @SerializedName("profile_class")
    private int profileClass;
    @SerializedName("state")
    private int state;

    public ConnectionState(int profileClass, int state)
    {
        this.profileClass = profileClass;
        this.state = state;
    }

    @Override
    public boolean equals(Object that)
    {
        boolean isEqual = false;
        if (this == that)
        {
            isEqual = true;
        }
        else
        {
            if (that != null && this.getClass() == that.getClass())
            {
                final ConnectionState castedThat = (ConnectionState) that;

                // Both values must match, and the getClass check rules out subclasses.
                isEqual = this.profileClass == castedThat.profileClass && this.state == castedThat.state;
            }
        }
        return isEqual;
    }

    @Override
    public Object getIsSameCheckKey()
    {
        // The key is the profile alone, autoboxed to Integer. A2DP reported as connected and later
        // as disconnected therefore shares a key, while the two objects are not equal.
        return profileClass;
    }

    public int getProfileClass()
    {
        return profileClass;
    }

    public int getState()
    {
        return state;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(profileClass, state);
    }

    public void setProfileClass(int profileClass)
    {
        this.profileClass = profileClass;
    }

    public void setState(int state)
    {
        this.state = state;
    }
}
