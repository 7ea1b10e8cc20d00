/*
 * Drives installation of the proxy certificate as a background task: onPreExecute reports
 * STARTING, doInBackground checks the store, the screen lock and the release, then downloads, and
 * onPostExecute either launches the system installer or hands the final state to the listener. The
 * downloaded bytes and the local name are kept in fields between the background step and the
 * main-thread step, so one instance serves one run.
 */
package cert.install;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;

import androidx.activity.result.ActivityResultLauncher;

import com.dalvador.client.SavvyConnectApplication;

import app.interaction.InteractionEvent;
import certinstall.CertInstallState;
import permission.BackgroundTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes sure the proxy CA certificate is in the system CA store. Takes one Bundle with certRegEx,
 * certLocalName and certDownloadLink. A certificate already there ends the task at once; without a
 * secure screen lock nothing can be installed; from Android 11 apps may no longer install CA
 * certificates, so the user must do it in Settings. Otherwise the certificate is downloaded and the
 * system installer is launched: its result comes back through the launcher, not this task.
 */
public class CertInstallTask extends BackgroundTask<Bundle, CertInstallState, CertInstallState> {
    private static final Logger LOG = LoggerFactory.getLogger(CertInstallTask.class);

    private final ActivityResultLauncher<Intent> launcher;
    private final CertInstallerListener listener;
    /**
     * Set in doInBackground and read in onPostExecute; non-null only when the result is
     * INSTALLING.
     */
    private byte[] downloadedCert;
    private String certLocalName;

    public CertInstallTask(ActivityResultLauncher<Intent> launcher, CertInstallerListener listener) {
        this.launcher = launcher;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onInstallProgress(CertInstallState.STARTING);
    }

    @Override
    protected CertInstallState doInBackground(Bundle... params) {
        String certRegEx = params[0].getString("certRegEx");
        String certDownloadLink = params[0].getString("certDownloadLink");
        // Kept for onPostExecute, which gives it to the installer as the certificate's name.
        certLocalName = params[0].getString("certLocalName");
        Context context = SavvyConnectApplication.getAppContext();

        // Checked first, so a certificate already present wins even on a device without a screen
        // lock or on Android 11 and later.
        if (CertUtils.getCAStoreCert(CertMatcher.getInstance(certRegEx)) != null) {
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.CERT_CHECK_DONE_CERT_EXISTS, "");
            return CertInstallState.ALREADY_INSTALLED;
        }
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.CERT_CHECK_DONE_NO_CERT, "");

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Checked before the release test, so a device without a secure lock reports
        // SCREEN_LOCK_REQUIRED even where installing through Settings would be required.
        if (!keyguardManager.isDeviceSecure()) {
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.CERT_CHECK_SCREEN_LOCK_REQUIRED, "");
            return CertInstallState.SCREEN_LOCK_REQUIRED;
        }
        // On API 30 and up nothing is downloaded; the listener gets USER_MUST_INSTALL_VIA_SETTINGS
        // as the final state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return CertInstallState.USER_MUST_INSTALL_VIA_SETTINGS;
        }

        publishProgress(CertInstallState.DOWNLOADING);
        downloadedCert = CertDownloadTask.downloadCert(certDownloadLink, certRegEx);
        if (downloadedCert == null) {
            // No interaction event is logged here; downloadCert has already logged the cause.
            return CertInstallState.DOWNLOAD_FAILED;
        }
        // The listener sees INSTALLING as progress before onPostExecute launches the installer.
        publishProgress(CertInstallState.INSTALLING);
        return CertInstallState.INSTALLING;
    }

    @Override
    protected void onProgressUpdate(CertInstallState... values) {
        listener.onInstallProgress(values[0]);
    }

    /**
     * INSTALLING launches the system installer here, on the main thread; the launcher's result
     * finishes the install. Every other result is the outcome.
     */
    @Override
    protected void onPostExecute(CertInstallState result) {
        LOG.info(String.format("onPostExecute result '%s'", result));
        if (result == CertInstallState.INSTALLING) {
            Intent intent = KeyChain.createInstallIntent();
            // The bytes go to the installer exactly as downloaded, with the local name as the
            // suggested certificate name.
            intent.putExtra(KeyChain.EXTRA_CERTIFICATE, downloadedCert);
            intent.putExtra(KeyChain.EXTRA_NAME, certLocalName);
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.USER_SAW_CERT_INSTALL_REQUEST, "");
            launcher.launch(intent);
        } else {
            // The listener's finish callback runs here on the main thread; for INSTALLING this
            // task never calls it.
            listener.onInstallFinished(result);
        }
        super.onPostExecute(result);
    }
}
