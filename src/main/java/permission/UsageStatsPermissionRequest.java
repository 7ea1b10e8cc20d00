/*
 * A permission request for usage stats access, which is an app-op setting and not a runtime
 * permission. It is tied to the ODM feature.
 */
package permission;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.permissionrequest.AbstractPermissionRequestFragment;
import com.dalvador.client.ui.fragment.permissionrequest.PermissionRequestAppUsageStatsFragment;

import app.permission.AppOpsPermissionChangeManager;

/**
 * request permission to take user to Usage Stats settings
 */
public class UsageStatsPermissionRequest extends PermissionRequestState {


    @Override
    public boolean isSystemPermissionGranted(MainActivity mainActivity) {
        // Counts as granted once usage stats permission is no longer needed, so isActionable stays
        // true only while it is still needed.
        return !AppOpsPermissionChangeManager.isUsageStatsPermissionNeeded();
    }

    @Override
    public FeaturePermissionEnum getFeaturePermission() {
        return FeaturePermissionEnum.ODM;
    }

    @Override
    protected String[] getAndroidPermissions() {
        // No permission strings are returned, since the override above replaces the check that
        // would use them.
        return null;
    }

    @Override
    public Class<? extends AbstractPermissionRequestFragment> getFragmentClass() {
        return PermissionRequestAppUsageStatsFragment.class;
    }

}
