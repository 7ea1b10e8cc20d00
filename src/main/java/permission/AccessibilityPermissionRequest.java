/*
 * A permission request for the ACCESSIBILITY feature, which has no runtime Android permission. It
 * counts as granted once the accessibility service is active.
 */
package permission;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.permissionrequest.AbstractPermissionRequestFragment;
import com.dalvador.client.ui.fragment.permissionrequest.PermissionRequestEnableActivityTrackingFragment;

import app.callback.AccessibilityHelper;

/**
 * request permission to take user to Accessibility settings
 */
public class AccessibilityPermissionRequest extends PermissionRequestState {

    /**
     * Overrides the base check because there are no permission strings to test, and with null the
     * base would always report granted.
     */
    @Override
    public boolean isSystemPermissionGranted(MainActivity mainActivity) {
        return AccessibilityHelper.getInstance().isServiceActive();
    }

    @Override
    protected String[] getAndroidPermissions() {
        // Null means no runtime permissions, both here and in toString.
        return null;
    }

    @Override
    public FeaturePermissionEnum getFeaturePermission() {
        return FeaturePermissionEnum.ACCESSIBILITY;
    }

    @Override
    public Class<? extends AbstractPermissionRequestFragment> getFragmentClass() {
        return PermissionRequestEnableActivityTrackingFragment.class;
    }

}
