/*
 * Static helpers that read device identity fields from android.os.Build.
 */
package app.device;

import android.os.Build;

public class DeviceInfo {

    public static String getManufacturerAndModel() {
        return getManufacturer() + "|" + getModel();
    }

    public static boolean isKindleFire() {
        // && binds tighter than ||, so any model starting with "KF" matches whatever the
        // manufacturer.
        return getManufacturer().equals("Amazon") && getModel().equals("Kindle Fire") || Build.MODEL.startsWith("KF");
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    private static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
