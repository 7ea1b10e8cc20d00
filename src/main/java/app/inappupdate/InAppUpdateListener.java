/*
 * Each method stands for one stage or outcome of an update and carries no data, so a listener
 * learns only which state was reached.
 */
package app.inappupdate;

/**
 * What InAppUpdateManager tells its listeners about an in-app update, from the check to the
 * install.
 */
public interface InAppUpdateListener {
    void onImmediateUpdateAvailable();

    void onFlexibleUpdateAvailable();

    void onUpdateNotAvailable();

    void onUpdateDownloading();

    void onUpdateDownloaded();

    void onUpdateInstalling();

    void onUpdateInstalled();

    void onUpdateCancelled();

    void onUpdateError();
}
