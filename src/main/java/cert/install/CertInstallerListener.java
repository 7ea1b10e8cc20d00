/*
 * Callbacks that carry CertInstallState values: onInstallProgress gets the steps, and
 * onInstallFinished gets the single final outcome.
 */
package cert.install;

import certinstall.CertInstallState;

/**
 * Hears how a proxy certificate install goes: each step as it starts, then the outcome once.
 */
public interface CertInstallerListener {
    void onInstallProgress(CertInstallState installState);

    void onInstallFinished(CertInstallState installState);
}
