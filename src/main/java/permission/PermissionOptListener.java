package permission;

/**
 * Register this class to handle permission request opt in/out request events.
 * <p/>
 */
public interface PermissionOptListener {
    /**
     * This is the type of feature that has taken place
     */
    enum OptType {
        /**
         * Passed with the message id to say which way the feature was switched.
         */
        OPT_IN, OPT_OUT
    }

    /**
     * Invoked when an opt operation begin.
     *
     * @param stringResId resulting message (typically and error message)
     * @param optType     opt type
     */
    void onOptChanged(int stringResId, OptType optType);
}
