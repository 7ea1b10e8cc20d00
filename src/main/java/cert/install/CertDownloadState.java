/*
 * Download states whose string values equal their constant names, so getValue and name() give the
 * same text.
 */
package cert.install;

/**
 * The steps and outcomes of downloading the proxy certificate for the user to install in Settings.
 */
public enum CertDownloadState {
    DOWNLOADING("DOWNLOADING"),
    DOWNLOAD_FAILED("DOWNLOAD_FAILED"),
    ALREADY_DOWNLOADED("ALREADY_DOWNLOADED"),
    DOWNLOAD_COMPLETE("DOWNLOAD_COMPLETE");

    private final String value;

    CertDownloadState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
