/*
 * Links the certificate-install feature permission to its request screen. Grant status comes from
 * reloading the proxy certificate each time it is asked for.
 */
package permission;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import app.trust.ProxyCertTrustManager;
import com.dalvador.client.ui.MainActivity;
import com.dalvador.client.ui.fragment.permissionrequest.AbstractPermissionRequestFragment;
import com.dalvador.client.ui.fragment.permissionrequest.InstallCertificateFragment;

/**
 * The request for the proxy certificate install: granted once the CA store holds the proxy certificate.
 */
public class InstallCertPermissionRequest extends PermissionRequestState  {

    @Override
    public FeaturePermissionEnum getFeaturePermission() {
        return FeaturePermissionEnum.INSTALL_CERT;
    }

    @Override
    protected String[] getAndroidPermissions() {
        // Returns null: no runtime permission names go with this request.
        return null;
    }

    @Override
    public Class<? extends AbstractPermissionRequestFragment> getFragmentClass() {
        return InstallCertificateFragment.class;
    }

    @Override
    public boolean isSystemPermissionGranted(MainActivity mainActivity) {
        // Each check reloads the certificate, so the result reflects the store at call time.
        // mainActivity is not used.
        return ProxyCertTrustManager.reloadProxyCert(true);
    }

}
