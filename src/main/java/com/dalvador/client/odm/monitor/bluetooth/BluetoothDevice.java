/*
 * Copies identifying details of a platform Bluetooth device into plain fields, but only when a
 * device is given and BLUETOOTH_CONNECT is granted; otherwise the fields keep Java defaults. Each
 * detail except the address is read in its own try block, falling back to -1 or an empty name and
 * logging a warning. Equality compares all five fields, while the identity key is the MAC address
 * alone.
 */
package com.dalvador.client.odm.monitor.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;

import androidx.annotation.Keep;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import permission.PermissionChecker;

import common.IdentifiableItem;

@Keep
public class BluetoothDevice implements IdentifiableItem
{
    private static final Logger LOG = LoggerFactory.getLogger(BluetoothDevice.class);

    private String macAddress;
    private int deviceClass;
    private String name;
    private int type;
    private int bond_state;

    @SuppressLint("MissingPermission")
    public BluetoothDevice(android.bluetooth.BluetoothDevice device)
    {
        // If either check fails, macAddress and name stay null and the three ints stay at 0, not
        // -1.
        if (device != null && PermissionChecker.isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT))
        {
            // The address read is not guarded, so an exception here ends the constructor.
            this.macAddress = device.getAddress();

            // try to get the device class
            try
            {
                // If getBluetoothClass returns null, the resulting NullPointerException is caught
                // below and deviceClass becomes -1.
                this.deviceClass = device.getBluetoothClass().getMajorDeviceClass();
            }
            catch (Exception e)
            {
                this.deviceClass = -1;
                LOG.warn(String.format("Caught exception in getBluetoothClass() call: '%s'", e.getLocalizedMessage()));
            }

            try
            {
                this.name = device.getName();
            }
            catch (Exception e)
            {
                this.name = "";
                LOG.warn(String.format("Caught exception in getName() call: '%s'", e.getLocalizedMessage()));
            }

            try
            {
                this.type = device.getType();
            }
            catch (Exception e)
            {
                this.type = -1;
                LOG.warn(String.format("Caught exception in getType() call: '%s'", e.getLocalizedMessage()));
            }

            try
            {
                this.bond_state = device.getBondState();
            }
            catch (Exception e)
            {
                this.bond_state = -1;
                LOG.warn(String.format("Caught exception in getBondState() call: '%s'", e.getLocalizedMessage()));
            }
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // instanceof also accepts subclasses and rejects null.
        if (o instanceof BluetoothDevice)
        {
            BluetoothDevice that = (BluetoothDevice) o;
            return Objects.equals(this.macAddress, that.macAddress)
                    && this.deviceClass == that.deviceClass
                    && Objects.equals(this.name, that.name)
                    && this.type == that.type
                    && this.bond_state == that.bond_state;
        }
        return false;
    }

    @Override
    public Object getIsSameCheckKey()
    {
        // Two snapshots of the same device taken before and after pairing share this key yet are
        // not equal, because bond_state differs.
        return macAddress;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(macAddress, deviceClass, name, type, bond_state);
    }
}
