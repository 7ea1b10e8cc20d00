/*
 * Reads the version code, widened from int to long, and the version name from the shared
 * build-config singleton.
 */
package app.device;

public class AppVersion {

    public static long getVersionCode() {
        return BuildConfigHelper.getInstance().getVersionCode();
    }

    public static String getVersionName() {
        return BuildConfigHelper.getInstance().getVersionName();
    }
}
