/*
 * Runs a certificate download as a background task: create starts it, and doInBackground fetches
 * and checks the bytes with the shared downloadCert, then writes them to the file CertUtils names
 * for certName. Progress (DOWNLOADING) and the final state both go into one LiveData through the
 * main-thread callbacks, and each outcome is also logged as an interaction event. downloadCert is
 * static and package-visible, so the install task reuses it without a task instance.
 */
package cert.install;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalvador.client.SavvyConnectApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import app.interaction.InteractionEvent;
import permission.BackgroundTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the proxy certificate into the public downloads folder, where the user picks it when
 * installing it in Settings. The download state is published on the main thread.
 */
public class CertDownloadTask extends BackgroundTask<Void, CertDownloadState, CertDownloadState> {
    private static final Logger LOG = LoggerFactory.getLogger(CertDownloadTask.class);
    private static final int TIMEOUT_MILLIS = 30000;

    private final String certRegex;
    private final String certName;
    private final String downloadLink;
    /**
     * Holds no value until the first progress update, then DOWNLOADING, then DOWNLOAD_FAILED or
     * DOWNLOAD_COMPLETE.
     */
    private final MutableLiveData<CertDownloadState> downloadState = new MutableLiveData<>();

    private CertDownloadTask(String certRegex, String certName, String downloadLink) {
        this.certRegex = certRegex;
        this.certName = certName;
        this.downloadLink = downloadLink;
    }

    /** Makes the task and starts the download. */
    public static CertDownloadTask create(String certRegex, String certName, String downloadLink) {
        CertDownloadTask task = new CertDownloadTask(certRegex, certName, downloadLink);
        // The task runs as soon as it is made; observers that attach to getDownloadState later
        // still get the latest state from the LiveData.
        task.execute();
        return task;
    }

    public LiveData<CertDownloadState> getDownloadState() {
        return downloadState;
    }

    /**
     * The DER bytes of the certificate at the link, or null when it cannot be fetched or is not
     * an X.509 certificate the regex accepts.
     */
    static byte[] downloadCert(String downloadLink, String certRegex) {
        try {
            // A URL whose connection is not an HttpURLConnection fails this cast with
            // ClassCastException, which the catch below turns into null.
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadLink).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getInputStream throws IOException for HTTP error statuses, so only a successful
            // response body is parsed.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop; the whole body is
                // buffered in memory.
                for (int len = in.read(buf); len > 0; len = in.read(buf)) {
                    out.write(buf, 0, len);
                }
                byte[] der = out.toByteArray();
                // A body that is not a certificate throws CertificateException; CertificateFactory
                // also accepts Base64 PEM, and the bytes returned are exactly those downloaded.
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(der));
                if (!CertMatcher.getInstance(certRegex).matches(cert)) {
                    LOG.error(String.format("downloadCert got '%s', which the regex '%s' does not accept", cert.getSubjectX500Principal(), certRegex));
                    return null;
                }
                return der;
            } finally {
                // Runs after success, after the regex rejection and after any exception alike,
                // releasing the connection.
                connection.disconnect();
            }
        } catch (IOException | CertificateException | ClassCastException e) {
            LOG.error(String.format("downloadCert unable to get the certificate at '%s': '%s'", downloadLink, e));
            return null;
        }
    }

    @Override
    protected CertDownloadState doInBackground(Void... params) {
        publishProgress(CertDownloadState.DOWNLOADING);
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.CERT_DOWNLOAD_STARTED, "");
        byte[] der = downloadCert(downloadLink, certRegex);
        if (der == null) {
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.CERT_DOWNLOAD_FAILED, "");
            return CertDownloadState.DOWNLOAD_FAILED;
        }
        File file = CertUtils.getDownloadedCertFile(certName);
        // The downloads folder may not exist yet; mkdirs does nothing when it already does.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An existing file of the same name is overwritten.
            out.write(der);
        } catch (IOException e) {
            LOG.error(String.format("doInBackground unable to write '%s': '%s'", file, e.getMessage()));
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.CERT_DOWNLOAD_FAILED, "");
            return CertDownloadState.DOWNLOAD_FAILED;
        }
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.CERT_DOWNLOAD_OK, "");
        return CertDownloadState.DOWNLOAD_COMPLETE;
    }

    @Override
    protected void onProgressUpdate(CertDownloadState... values) {
        // Called on the main thread, so setValue is used directly.
        downloadState.setValue(values[0]);
    }

    @Override
    protected void onPostExecute(CertDownloadState result) {
        LOG.info(String.format("onPostExecute download of '%s' ended '%s'", certName, result));
        // The final state replaces DOWNLOADING in the same LiveData.
        downloadState.setValue(result);
        super.onPostExecute(result);
    }
}
