/*
 * Polls the CA store with a matcher built from the current proxy certificate regex, sleeping one
 * second between checks; the matcher is built once at the start, so a regex that changes during
 * the wait is not seen. The listener only ever gets INSTALL_COMPLETE, never a failure.
 */
package cert.install;

import com.dalvador.client.SavvyConnectApplication;

import certinstall.CertInstallState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks in the system CA store once a second until the proxy certificate shows up there (the user
 * installs it in Settings), then tells the listener once. It blocks its thread until then or until
 * interrupted, so run it off the main thread; the listener is called on that thread.
 */
public class CertFinderTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(CertFinderTask.class);

    private final CertInstallerListener listener;

    public CertFinderTask(CertInstallerListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        LOG.info("CertFinderTask.run START");
        CertMatcher matcher = CertMatcher.getInstance(SavvyConnectApplication.getVpnConnectionConfigManager().getProxyCertRegex());
        while (CertUtils.getCAStoreCert(matcher) == null) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LOG.info("CertFinderTask.run interrupted before the certificate was installed");
                return;
            }
        }
        LOG.info("CertFinderTask.run found the proxy certificate in the CA store");
        listener.onInstallFinished(CertInstallState.INSTALL_COMPLETE);
    }
}
