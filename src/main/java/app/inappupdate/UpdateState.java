package app.inappupdate;

/**
 * Only NOT_STARTED and NO_UPDATE let onResume start a new check. Every other state counts as in
 * progress.
 */
public enum UpdateState {
    NOT_STARTED,   // Initial state: update not yet triggered
    REQUESTING_UPDATE, //Requesting update
    NO_UPDATE, //No update available
    UPDATE_AVAILABLE, // Update is available
    FLOW_STARTED, // Update flow started
    DOWNLOADING, // Update is downloading
    DOWNLOADED, // Update download complete, ready to install
    INSTALLING, // Update is installing
    INSTALLED, // Update installed
    CANCELED, // User cancelled the update
    FAILED // Update failed
}
