/*
 * A permission request for posting notifications, tied to the POST_NOTIFICATIONS feature and
 * checked through the base class.
 */
package permission;

import android.Manifest;
import android.os.Build;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.fragment.permissionrequest.AbstractPermissionRequestFragment;
import com.dalvador.client.ui.fragment.permissionrequest.PermissionRequestPostNotificationFragment;

/**
 * request permission to display notification on behalf of our app
 */
public class PostNotificationPermissionRequest extends PermissionRequestState {

    @Override
    public FeaturePermissionEnum getFeaturePermission() {
        return FeaturePermissionEnum.POST_NOTIFICATIONS;
    }

    @Override
    protected String[] getAndroidPermissions() {
        // Below Android 13 (TIRAMISU) this returns null, so the base check reports granted and the
        // request is never actionable there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ?  new String[] {Manifest.permission.POST_NOTIFICATIONS}
                :  null;
    }

    @Override
    public Class<? extends AbstractPermissionRequestFragment> getFragmentClass() {
        return PermissionRequestPostNotificationFragment.class;
    }
}
