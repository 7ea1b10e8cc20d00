/*
 * Links the hibernation feature permission to its request screen. Grant status comes from the
 * hibernation state stored in shared preferences, not from a live system query.
 */
package permission;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.permissionrequest.AbstractPermissionRequestFragment;
import com.dalvador.client.ui.fragment.permissionrequest.PermissionRequestHibernationFragment;

/**
 * The request for the hibernation exemption: granted while the last check did not find the app restricted.
 */
public class HibernationPermissionRequest extends PermissionRequestState  {

    @Override
    public FeaturePermissionEnum getFeaturePermission() {
        return FeaturePermissionEnum.HIBERNATION;
    }

    @Override
    protected String[] getAndroidPermissions() {
        // Returns null: no runtime permission names go with this request.
        return null;
    }

    @Override
    public Class<? extends AbstractPermissionRequestFragment> getFragmentClass() {
        return PermissionRequestHibernationFragment.class;
    }

    @Override
    public boolean isSystemPermissionGranted(MainActivity mainActivity) {
        // Reads the saved state rather than checking afresh, so the answer changes only once that
        // state has been updated. mainActivity is not used.
        return !SavvyConnectApplication.getHibernationManager().isSubjectToHibernate(
                SavvyConnectApplication.getHibernationManager().getStateFromSharedPreferences());
    }

}
