/*
 * Implementers get the op's name and its new grant state with each change.
 */
package app.permission;

/**
 * Told when the app's grant of a watched app op (such as usage access) changes.
 */
public interface AppOpsPermissionListener {
    void onPermissionChanged(String opConstant, boolean isGranted);
}
