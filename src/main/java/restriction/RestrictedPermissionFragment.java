/*
 * Marks a fragment class that FragmentRestrictionChecker gates by a permission request state
 * class.
 */
package restriction;

import permission.PermissionRequestState;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface RestrictedPermissionFragment
{
    // Needs an accessible no-argument constructor, since the checker instantiates it reflectively
    // on each call.
    public Class<? extends PermissionRequestState> permissionRequest();
}
