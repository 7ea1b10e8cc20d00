package app.hibernation;

/**
 * Listens for hibernation changes.
 */
public interface HibernationListener {
    /**
     * status is passed on as received; HibernationDetectTask judges it with isSubjectToHibernate.
     */
    void onHibernationChanged(int status);
}
