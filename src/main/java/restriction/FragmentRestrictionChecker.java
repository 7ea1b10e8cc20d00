/*
 * Decides whether a fragment class is restricted by reading one of two runtime annotations on it.
 * RestrictedFragment checks a feature permission, optionally with user consent.
 * RestrictedPermissionFragment instantiates the named PermissionRequestState, and the fragment is
 * then restricted when the feature is not granted or the system permission is already granted. A
 * null class, a class with neither annotation, or a request class that cannot be instantiated
 * gives false.
 */
package restriction;

import androidx.fragment.app.Fragment;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionsManager;
import com.dalvador.client.ui.MainActivity;

import permission.PermissionRequestState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentRestrictionChecker
{
    private static final Logger logger = LoggerFactory.getLogger(FragmentRestrictionChecker.class);

    /**
     * The activity is used only for the system permission check in the
     * RestrictedPermissionFragment branch.
     */
    public static boolean isFragmentRestricted(Class<? extends Fragment> fragmentClass, MainActivity activity)
    {
        FeaturePermissionsManager fpm;
        boolean isRestricted = false;

        logger.info(String.format("isFragmentRestricted START, adding fragment '%s'", (fragmentClass == null) ? "NULL" : fragmentClass.getName()));

        if (fragmentClass == null)
            logger.info("isFragmentRestricted sees fragmentClass is NULL");
        else
        {
            logger.info("isFragmentRestricted sees fragmentClass is NOT null, getting RestrictedFragment restrictedFragmentAnnotation");
            // Both annotations are read up front, but when a class carries both,
            // RestrictedFragment is checked and the other is ignored.
            RestrictedFragment restrictedFragmentAnnotation = fragmentClass.getAnnotation(RestrictedFragment.class);

            logger.info("isFragmentRestricted, getting RestrictedPermissionFragment restrictedPermissionFragmentAnnotation");
            RestrictedPermissionFragment restrictedPermissionFragmentAnnotation = fragmentClass.getAnnotation(RestrictedPermissionFragment.class);

            if (restrictedFragmentAnnotation != null)
            {
                logger.info(String.format("isFragmentRestricted sees %s is annotated with RestrictedFragment", fragmentClass.getName()));

                fpm = SavvyConnectApplication.getFeaturePermissionsManager();

                // The permission result is negated because the method answers "restricted".
                // Example: consent is required and the feature is granted but not consented, so
                // isGrantedAndConsented is false and the fragment is restricted.
                isRestricted = !(restrictedFragmentAnnotation.isRequireUserConsent() ? fpm.isGrantedAndConsented(restrictedFragmentAnnotation.requiredFeaturePermission()) : fpm.isGranted(restrictedFragmentAnnotation.requiredFeaturePermission()));
            }
            else if (restrictedPermissionFragmentAnnotation != null)
            {
                logger.info(String.format("isFragmentRestricted sees %s is annotated with RestrictedPermissionFragment", fragmentClass.getName()));

                // need to check the app permission state AND the permission request's own state
                Class<? extends PermissionRequestState> permissionRequestClass = restrictedPermissionFragmentAnnotation.permissionRequest();

                PermissionRequestState permissionRequest=null;

                try
                {
                    // Class.newInstance needs an accessible no-argument constructor; the access
                    // and instantiation failures caught below leave permissionRequest null.
                    permissionRequest = permissionRequestClass.newInstance();
                }
                catch (IllegalAccessException|InstantiationException e)
                {
                    logger.error(String.format("isFragmentRestricted caught exception instantiating a class '%s': '%s'", fragmentClass.getName(), e.getLocalizedMessage()));
                }

                if (permissionRequest != null)
                {
                    fpm = SavvyConnectApplication.getFeaturePermissionsManager();

                    FeaturePermissionEnum featurePermissionEnum = permissionRequest.getFeaturePermission();

                    // Example: the feature is granted and the system permission is not yet
                    // granted, so the result is false and the fragment may be shown. Once the
                    // system permission is granted, the result becomes true.
                    isRestricted = (!fpm.isGranted(featurePermissionEnum) || permissionRequest.isSystemPermissionGranted(activity));
                }
                else
                    logger.info(String.format("isFragmentRestricted permissionRequest is null, NOT restricting a fragment '%s'", fragmentClass.getName()));
            }
            else
                logger.info(String.format("isFragmentRestricted sees %s is NOT annotated with RestrictedFragment and RestrictedPermissionFragment", fragmentClass.getName()));
        }

        logger.info(String.format("isFragmentRestricted DONE, returning %s", isRestricted));

        return isRestricted;
    }


}
