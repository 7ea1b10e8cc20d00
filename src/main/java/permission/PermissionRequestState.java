package permission;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.permissionrequest.AbstractPermissionRequestFragment;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the ability to request permissions.
 *
 * Each PermissionRequestState is a:
 * 1. Android system permission required for the app to function, AND
 * 2. An app feature that can be turned on or off.
 *
 */
public abstract class PermissionRequestState {

    private static final Logger logger = LoggerFactory.getLogger(PermissionRequestState.class);

    /**
     * May return null, meaning no feature gate; isFeatureEnabled then returns true.
     */
    public abstract FeaturePermissionEnum getFeaturePermission();

    /**
     * Null or an empty array means no runtime permission is needed, and isSystemPermissionGranted
     * returns true.
     */
    protected abstract String[] getAndroidPermissions();

    public abstract Class<? extends AbstractPermissionRequestFragment> getFragmentClass();


    /**
     * Is the app feature tied to this request enabled?
     *
     * @return true if the feature is enabled or there is no feature, otherwise false
     */
    public boolean isFeatureEnabled() {
        FeaturePermissionEnum fpe = getFeaturePermission();
        return fpe != null ? SavvyConnectApplication.getFeaturePermissionsManager().isGranted(fpe) : true;
    }



    /**
     * Does this permission request still need to be acted upon?
     *
     * @param mainActivity Main Activity
     * @return false if user has already granted permission(if needed) per android, or if the feature permission is disabled
     */
    public boolean isActionable(MainActivity mainActivity) {
        logger.info("isActionable START");
        boolean retVal = false;
        // A disabled feature is never actionable, whatever the system permission state.
        if (isFeatureEnabled()) {
            retVal = ! isSystemPermissionGranted(mainActivity);
        }
        logger.info(String.format("isActionable DONE, returning '%s'", retVal));
        return retVal;
    }

    /**
     * Is the needed android Permission granted.
     *
     * @return true if the android permission is granted
     */
    public boolean isSystemPermissionGranted(MainActivity mainActivity) {
        logger.info("systemPermissionIsGranted START");

        // mainActivity is not used by this base check; subclasses that override it may use it.
        String[] requestedPermissions = getAndroidPermissions();
        logger.info(String.format("systemPermissionIsGranted sees Android permission string array is '%s'", requestedPermissions == null ? "NULL" : Arrays.toString(requestedPermissions)));

        if (requestedPermissions != null) {
            // Every listed permission must be granted; the loop stops at the first one that is
            // not.
            for (String permission : requestedPermissions) {
                // Checked against the application context, not the passed activity.
                if (ContextCompat.checkSelfPermission(SavvyConnectApplication.getAppContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    logger.info(String.format("systemPermissionIsGranted sees permission '%s' is NOT already granted",permission));
                    return false;
                } else {
                    logger.info(String.format("systemPermissionIsGranted sees permission '%s' is already granted", permission));
                }
            }
        }
        return true;
    };

    /**
     * Calls every abstract getter, so it throws for subclasses whose getters throw.
     */
    public String toString() {
        Class<? extends AbstractPermissionRequestFragment> cls = getFragmentClass();
        FeaturePermissionEnum featurePermissionEnum = getFeaturePermission();
        String[] workPermissions = getAndroidPermissions();
        return "{" +
                "fragmentClass:" + (cls == null ? "null" : cls.getName()) + "," +
                "appFeaturePermission:" + (featurePermissionEnum == null ? "null" : featurePermissionEnum) + "," +
                "androidPermissionStrings:" + (workPermissions == null ? "null" : Arrays.toString(getAndroidPermissions())) +
                "}";
      }

}
