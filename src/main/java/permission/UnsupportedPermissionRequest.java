package permission;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.fragment.permissionrequest.AbstractPermissionRequestFragment;

/**
 * Every getter throws AbstractMethodError, so isFeatureEnabled, isActionable,
 * isSystemPermissionGranted and toString all throw.
 */
public class UnsupportedPermissionRequest extends PermissionRequestState  {

    @Override
    public FeaturePermissionEnum getFeaturePermission() {
        throw new AbstractMethodError();
    }

    @Override
    protected String[] getAndroidPermissions() {
        throw new AbstractMethodError();
    }

    @Override
    public Class<? extends AbstractPermissionRequestFragment> getFragmentClass() {
        throw new AbstractMethodError();
    }

}
