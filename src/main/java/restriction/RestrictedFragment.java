/*
 * Marks a fragment class that FragmentRestrictionChecker allows only when the required feature
 * permission is granted, and also consented to when isRequireUserConsent is true.
 */
package restriction;

import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is needed so getAnnotation can find this on the class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface RestrictedFragment
{
    FeaturePermissionEnum requiredFeaturePermission();
    // With the default false, the grant alone is enough.
    boolean isRequireUserConsent() default false;
}
