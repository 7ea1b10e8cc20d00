package app.permission;

/**
 * This interface is used to notify classes interested in knowing when a permission has been granted.
 */
public interface PermissionListener {

    /**
     * Called when the current permission is granted
     * @param permissionName the name of the permission that has been granted
     */
    void onPermissionGranted(String permissionName);
}
