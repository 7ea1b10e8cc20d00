/*
 * Captures a snapshot of the platform Bluetooth adapter at construction: its address, name, scan
 * mode, state and enabled flag. It also keeps the platform object so profile connection states can
 * be queried later on demand. Reads that can fail fall back to an empty string or -1 and log a
 * warning rather than abort construction. A static list fixed at class load decides which profiles
 * are queried, and getProfileConnectionStates returns only those whose state could be read. equals
 * and hashCode cover the snapshot values plus the wrapped adapter.
 */
package com.dalvador.client.odm.monitor.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.google.gson.annotations.SerializedName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import permission.PermissionChecker;

@Keep
public class BluetoothAdapter
{
    private static final Logger LOG = LoggerFactory.getLogger(BluetoothAdapter.class);

    @SerializedName("mac_address")
    private String          macAddress;
    @SerializedName("name")
    private String          name;
    @SerializedName("scan_mode")
    private int scanMode;
    @SerializedName("state")
    private int             state;
    @SerializedName("is_enabled")
    private boolean         isEnabled;
    /**
     * transient keeps Gson from serialising the platform object; it stays null when the
     * constructor was given null.
     */
    private transient android.bluetooth.BluetoothAdapter bluetoothAdapter;

    // contains a list of profiles to provide states for
    private static final List<Integer> mSupportedProfiles = new ArrayList<>();
    /**
     * Built once when the class loads, in insertion order, with two profiles added only on newer
     * API levels. On API 26, for example, the list has six entries: HEALTH, HEADSET, A2DP, GATT,
     * SAP and GATT_SERVER, since HID_DEVICE needs API 28 (P).
     */
    static
    {
        mSupportedProfiles.add(BluetoothProfile.HEALTH);
        mSupportedProfiles.add(BluetoothProfile.HEADSET);
        mSupportedProfiles.add(BluetoothProfile.A2DP);
        mSupportedProfiles.add(BluetoothProfile.GATT);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mSupportedProfiles.add(BluetoothProfile.HID_DEVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mSupportedProfiles.add(BluetoothProfile.SAP);
        }

        mSupportedProfiles.add(BluetoothProfile.GATT_SERVER);
    }

    @SuppressLint({ "HardwareIds", "MissingPermission" })
    public BluetoothAdapter(final android.bluetooth.BluetoothAdapter adapter)
    {
        // With a null adapter nothing is set, leaving null strings, zero scan mode and state,
        // false for enabled, and no wrapped adapter.
        if (adapter != null)
        {
            try
            {
                this.macAddress = adapter.getAddress();
            }
            catch (Exception e)
            {
                this.macAddress = "";
                LOG.warn(String.format("Caught exception in getAddress() call: '%s'", e.getLocalizedMessage()));
            }

            try
            {
                this.name = adapter.getName();
            }
            catch (Exception e)
            {
                this.name = "";
                LOG.warn(String.format("Caught exception in getName() call: '%s'", e.getLocalizedMessage()));
            }

            try
            {
                this.scanMode = adapter.getScanMode();
            }
            catch (Exception e)
            {
                this.scanMode = -1;
                LOG.warn(String.format("Caught exception in getScanMode() call: '%s'", e.getLocalizedMessage()));
            }

            // Unlike the three reads above, getState and isEnabled are not wrapped, so an
            // exception from either leaves the constructor.
            this.state = adapter.getState();
            this.isEnabled = adapter.isEnabled();

            // for profile connected stats
            this.bluetoothAdapter = adapter;
        }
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
                final BluetoothAdapter castedThat = (BluetoothAdapter) that;

                // The wrapped platform adapter is compared too, using its own equals, so equality
                // also depends on which platform adapter each snapshot holds.
                isEqual = this.scanMode == castedThat.scanMode && this.state == castedThat.state && this.isEnabled == castedThat.isEnabled && Objects.equals(this.macAddress, castedThat.macAddress) && Objects.equals(this.name, castedThat.name) && Objects.equals(this.bluetoothAdapter, castedThat.bluetoothAdapter);
            }
        }
        return isEqual;
    }

    @SuppressLint("MissingPermission")
    public List<ConnectionState> getProfileConnectionStates()
    {
        List<ConnectionState> profileStates = new ArrayList<>();

        // Without BLUETOOTH_CONNECT granted, no profile is queried and the result is an empty
        // list.
        if (PermissionChecker.isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT))
        {
            int state;

            for (final Integer profileClass: mSupportedProfiles )
            {
                try
                {
                    // -1 marks an unreadable state, caused either by no wrapped adapter or by an
                    // exception from the query. Such profiles are dropped below, so with a null
                    // adapter the list is always empty.
                    state = (bluetoothAdapter != null) ? bluetoothAdapter.getProfileConnectionState(profileClass) : -1;
                }
                catch (Exception e)
                {
                    state = -1;
                    LOG.warn(String.format("Caught exception in getAddress() call: '%s'", e.getLocalizedMessage()));
                }

                if (state != -1)
                {
                    // Entries follow the order of the supported-profile list.
                    profileStates.add(new ConnectionState(profileClass, state));
                }
            }
        }

        return profileStates;
    }

    private String getMacAddress()
    {
        return macAddress;
    }

    public android.bluetooth.BluetoothAdapter getBluetoothAdapter()
    {
        return this.bluetoothAdapter;
    }

    public String getName()
    {
        return name;
    }

    public int getScanMode()
    {
        return scanMode;
    }

    public int getState()
    {
        return state;
    }

    @Override
    public int hashCode()
    {
        // Uses the same six fields as equals. The setters below change these fields, so an
        // instance changed after being put in a hash-based collection no longer hashes as it did.
        return Objects.hash(macAddress, name, scanMode, state, isEnabled, bluetoothAdapter);
    }

    public boolean isEnabled()
    {
        return isEnabled;
    }

    public void setBluetoothAdapter(android.bluetooth.BluetoothAdapter bluetoothAdapter)
    {
        this.bluetoothAdapter = bluetoothAdapter;
    }

    public void setEnabled(boolean enabled)
    {
        isEnabled = enabled;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setScanMode(int scanMode)
    {
        this.scanMode = scanMode;
    }

    public void setState(int state)
    {
        this.state = state;
    }
}
