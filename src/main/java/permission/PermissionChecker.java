/*
 * Keeps a fixed table from app features to the Android permissions each one relies on, filled once
 * in a static block. It also offers two runtime checks: listing which of a package's requested
 * permissions are granted, and testing one permission for this app. Both checks query the package
 * manager or the permission system directly, not the table.
 */
package permission;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum.ACCOUNT_SETTINGS;
import static com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum.HELP;
import static com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum.MY_RECENT_ACTIVITY;
import static com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum.ODM;
import static com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum.ODMUI;
import static com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum.REGISTER;
import static com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum.REQUEST_PERMISSIONS;
import static com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum.SERVICE_METRICS;
import static com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum.SURVEY;
import static com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum.VPN;
import static com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum.VPNLITE;

public class PermissionChecker {

    static private final Logger logger = LoggerFactory.getLogger(PermissionChecker.class);

    /**
     * Features mapped to an empty list need no permissions. VPN and VPNLITE share one list object,
     * as do ODM and ODMUI, so changing one entry's list changes its partner's too.
     */
    final private static Map<FeaturePermissionEnum, List<String>> featurePermissions = new HashMap<>();

    static {
        // Each feature group gets a fresh list before it is filled, so later additions do not
        // alter earlier entries.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.INTERNET);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        featurePermissions.put(REGISTER, permissions);

        permissions = new ArrayList<>();
        featurePermissions.put(REQUEST_PERMISSIONS, permissions);

        permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);

        featurePermissions.put(VPN, permissions);
        featurePermissions.put(VPNLITE, permissions);

        permissions = new ArrayList<>();
        featurePermissions.put(SURVEY, permissions);

        permissions = new ArrayList<>();
        permissions.add(Manifest.permission.INTERNET);
        permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.WAKE_LOCK);
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        permissions.add(Manifest.permission.BLUETOOTH);
        permissions.add(Manifest.permission.PACKAGE_USAGE_STATS);
        permissions.add(Manifest.permission.INTERNET);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        featurePermissions.put(ODM, permissions);
        featurePermissions.put(ODMUI, permissions);

        permissions = new ArrayList<>();
        featurePermissions.put(ACCOUNT_SETTINGS, permissions);

        permissions = new ArrayList<>();
        permissions.add(Manifest.permission.INTERNET);
        featurePermissions.put(SERVICE_METRICS, permissions);

        permissions = new ArrayList<>();
        featurePermissions.put(MY_RECENT_ACTIVITY, permissions);

        permissions = new ArrayList<>();
        permissions.add(Manifest.permission.INTERNET);
        featurePermissions.put(HELP, permissions);
    }

    public static List<String> getGrantedPermissions(String appPackage) {
        logger.info(String.format("getGrantedPermissions BEGIN for appPackage '%s'", appPackage));
        List<String> granted = new ArrayList<>();
        // Any failure is swallowed and returns the empty list. That includes an unknown package,
        // or a package that requests no permissions and so has null arrays.
        try {
            // GET_PERMISSIONS fills requestedPermissions and requestedPermissionsFlags as parallel
            // arrays, where index i of one describes index i of the other.
            PackageInfo info = SavvyConnectApplication.getAppContext().getPackageManager().getPackageInfo(appPackage, PackageManager.GET_PERMISSIONS);
            for (int i = 0; i < info.requestedPermissions.length; i++) {
                // A requested permission is kept only when its flag word has the
                // REQUESTED_PERMISSION_GRANTED bit set; requested but denied permissions are left
                // out.
                if ((info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    granted.add(info.requestedPermissions[i]);
                }
            }
        } catch (Exception ignored) {
        }
        // The log line lists the granted names, and shows an empty list when the lookup failed.
        logger.info(String.format("getGrantedPermissions END for appPackage '%s', returning '%s'", appPackage, granted.toString()));
        return granted;
    }

    public static boolean isPermissionGranted(String permission) {
        // Checks against the application context, so the answer reflects this app's own permission
        // state. It returns true only for PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(SavvyConnectApplication.getAppContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }
}
