/*
 * Ties the ODM feature to the READ_PHONE_STATE runtime permission. The request is actionable while
 * ODM is enabled and that permission is not granted.
 */
package permission;

import android.Manifest;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.fragment.permissionrequest.AbstractPermissionRequestFragment;
import com.dalvador.client.ui.fragment.permissionrequest.PermissionRequestReadPhoneStateFragment;

/**
 * request permission to read the phone state
 */
public class PhoneStatePermissionRequest extends PermissionRequestState   {

    @Override
    public FeaturePermissionEnum getFeaturePermission() {
        // ODM is shared with UsageStatsPermissionRequest, so turning it off stops both requests.
        return FeaturePermissionEnum.ODM;
    }

    @Override
    protected String[] getAndroidPermissions() {
        return new String[] {Manifest.permission.READ_PHONE_STATE};
    }

    @Override
    public Class<? extends AbstractPermissionRequestFragment> getFragmentClass() {
        return PermissionRequestReadPhoneStateFragment.class;
    }

}
