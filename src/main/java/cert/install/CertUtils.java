/*
 * Locates the proxy CA certificate in two places: a .crt file in the public Downloads folder,
 * keyed by a certificate name, and the Android CA keystore, which is searched with a CertMatcher.
 * The matcher calls back into getCommonName, which parses the CN out of the subject's RFC 2253
 * name string.
 */
package cert.install;

import android.os.Environment;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The proxy CA certificate: where it is downloaded to for the user to install, and finding it among
 * the CA certificates the system trusts ("AndroidCAStore").
 */
public class CertUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CertUtils.class);
    private static final String CA_STORE = "AndroidCAStore";
    /**
     * Captures the CN value when it comes at the start of the name or after a comma, and lets
     * backslash-escaped characters, such as an escaped comma, stay inside the value.
     */
    private static final Pattern COMMON_NAME = Pattern.compile("(?:^|,)CN=((?:[^,\\\\]|\\\\.)*)");

    /**
     * The first trusted CA certificate the matcher accepts, or null.
     */
    public static X509Certificate getCAStoreCert(CertMatcher matcher) {
        try {
            KeyStore keyStore = KeyStore.getInstance(CA_STORE);
            // The Android CA store must be loaded, with no stream and no password, before its
            // aliases can be read.
            keyStore.load(null, null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                Certificate certificate = keyStore.getCertificate(aliases.nextElement());
                if (certificate instanceof X509Certificate && matcher.matches((X509Certificate) certificate)) {
                    return (X509Certificate) certificate;
                }
            }
        } catch (Exception e) {
            // Any failure, including a store that cannot be opened, is logged and ends in the same
            // null as finding no match.
            LOG.error(String.format("getCAStoreCert unable to read the CA store: '%s'", e.getMessage()));
        }
        return null;
    }

    /**
     * The file the certificate is downloaded to, in the public downloads folder where the system's
     * certificate installer can pick it.
     */
    public static File getDownloadedCertFile(String certName) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloads, certName + ".crt");
    }

    public static boolean hasDownloadedCert(String certName) {
        return getDownloadedCertFile(certName).isFile();
    }

    public static void deleteDownloadedCert(String certName) {
        File file = getDownloadedCertFile(certName);
        if (file.exists() && !file.delete()) {
            LOG.warn(String.format("deleteDownloadedCert unable to delete '%s'", file));
        }
    }

    static String getCommonName(X509Certificate certificate) {
        Matcher matcher = COMMON_NAME.matcher(certificate.getSubjectX500Principal().getName());
        // Backslashes are dropped after matching, so subject "CN=Proxy\, Test,O=Lab" yields
        // "Proxy, Test"; a subject without a CN yields null.
        return matcher.find() ? matcher.group(1).replace("\\", "") : null;
    }
}
