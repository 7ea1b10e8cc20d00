/*
 * Enumerates the install steps and outcomes, and each one carries a fixed status key string;
 * installWasSuccessful groups the two outcomes that leave the certificate trusted.
 */
package certinstall;

/**
 * The steps and outcomes of a proxy certificate install. The value is the key the VPN status screen
 * looks its message up by, so each value must stay unique among the status keys (StatusLog).
 */
public enum CertInstallState {
    STARTING("CERT_INSTALL_STARTING"),
    DOWNLOADING("CERT_INSTALL_DOWNLOADING"),
    INSTALLING("CERT_INSTALL_INSTALLING"),
    DOWNLOAD_FAILED("CERT_INSTALL_DOWNLOAD_FAILED"),
    INSTALL_FAILED("CERT_INSTALL_FAILED"),
    ALREADY_INSTALLED("CERT_INSTALL_ALREADY_INSTALLED"),
    CANCELLED_BY_USER("CERT_INSTALL_CANCELLED_BY_USER"),
    SCREEN_LOCK_REQUIRED("CERT_INSTALL_SCREEN_LOCK_REQUIRED"),
    USER_MUST_INSTALL_VIA_SETTINGS("CERT_INSTALL_VIA_SETTINGS"),
    INSTALL_COMPLETE("CERT_INSTALL_COMPLETE");

    private final String value;

    CertInstallState(String value) {
        this.value = value;
    }

    /**
     * The key is not always the constant name with a prefix: INSTALL_FAILED maps to
     * CERT_INSTALL_FAILED. Callers must therefore use getValue and not name().
     */
    public String getValue() {
        return value;
    }

    /** True only when the certificate ends up in the system CA store. */
    public boolean installWasSuccessful() {
        return this == ALREADY_INSTALLED || this == INSTALL_COMPLETE;
    }
}
