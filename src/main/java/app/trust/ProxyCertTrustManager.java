/*
 * Decides whether a server certificate chain is trusted. The platform's default X509 trust manager
 * checks it first, and a proxy root certificate held in static state is the fallback when that
 * rejects it. reloadProxyCert reads a cert regex from the cached VPN connection config, looks up a
 * matching CA-store certificate, and stores both in static fields shared by every instance; the
 * fallback only applies once that has loaded a cert. On fallback, checkServerTrusted finds the
 * chain's root, requires its issuer name to equal the proxy cert's subject name, and then
 * validates the whole chain again with the proxy cert as the only trust anchor. Every certificate
 * it examines is dumped to the debug log.
 */
package app.trust;

import cert.install.CertMatcher;
import cert.install.CertUtils;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.vpnconnectionconfig.VPNConnectionConfig;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyCertTrustManager implements X509TrustManager {
    private static final Logger LOG = LoggerFactory.getLogger(ProxyCertTrustManager.class);

    /**
     * Static, so one proxy cert serves every instance; it stays null until reloadProxyCert finds a
     * matching CA-store cert, and while it is null the fallback in checkServerTrusted is skipped.
     */
    private static X509Certificate proxyCert = null;
    /**
     * The regex behind the last load attempt, kept so that unforced reloads can skip the lookup
     * when the config's regex has not changed.
     */
    private static String proxyCertRegex = null;
    /**
     * Set in the constructor; if the factory offers more than one X509TrustManager, the last one
     * wins.
     */
    private X509TrustManager defaultTrustManager;

    public ProxyCertTrustManager() throws NoSuchAlgorithmException, KeyStoreException {

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default set of trust anchors.
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                defaultTrustManager = (X509TrustManager) tm;
            }
        }

    }

    /**
     * Returns the first cert, in list order, whose issuer is not in the list or which is its own
     * issuer; it returns null for an empty list. Example: for a chain [leaf, intermediate] whose
     * root is not sent, the leaf's issuer is found (the intermediate), but the intermediate's
     * issuer is absent, so the intermediate is returned.
     */
    private X509Certificate findRootCert(List<X509Certificate> certList) {
        X509Certificate returnCertificate = null;

        for (X509Certificate cert : certList) {
            X509Certificate issuerCert = findIssuerCert(cert, certList);
            // no issuer in the list, or the cert issued itself: treat it as the root cert
            if (issuerCert == null || issuerCert.equals(cert)) {
                returnCertificate = cert;
                break;
            }
        }

        return returnCertificate;
    }

    /*
     * Find a certificate which issued the given certificate, in the given list of certificates.
     */
    private X509Certificate findIssuerCert(X509Certificate cert, List<X509Certificate> certList) {
        X509Certificate ret = null;
        // Matching is by Principal equality of issuer DN against subject DN, and the first match
        // wins; a self-signed cert therefore finds itself, which findRootCert treats as the root.
        Principal issuer = cert.getIssuerDN();

        for (X509Certificate c : certList) {
            Principal subject = c.getSubjectDN();
            if (subject.equals(issuer)) {
                ret = c;
                break;
            }
        }

        return ret;
    }

    /*
     * Load the proxy root cert
     */
    private static void loadProxyCert(String proxyCertRegex) {
        // The lookup result replaces any cert loaded earlier, even when it is null;
        // reloadProxyCert then reports failure.
        CertMatcher caStoreCertMatcher = CertMatcher.getInstance(proxyCertRegex);
        proxyCert = CertUtils.getCAStoreCert(caStoreCertMatcher);
    }

    /**
     * Each field is read separately; parsing, encoding and validity exceptions are stored rather
     * than thrown, so every field still gets logged. Only the last exception caught is rethrown
     * after logging. Because checkServerTrusted runs this on every chain cert before any trust
     * check, an expired or not-yet-valid cert ends that check here.
     */
    private void logCertDetails(X509Certificate cert) throws CertificateException {
        CertificateException ex = null;
        List<String> extendedKeyUsage = null;
        try {
            extendedKeyUsage = cert.getExtendedKeyUsage();
        } catch (CertificateParsingException e) {
            ex = e;
        }

        Collection<List<?>> issuerAlternativeNames = null;
        try {
            issuerAlternativeNames = cert.getIssuerAlternativeNames();
        } catch (CertificateParsingException e) {
            ex = e;
        }

        Object issuerUniqueID = cert.getIssuerUniqueID();
        X500Principal issuerX500Principal = cert.getIssuerX500Principal();

        boolean[] keyUsage = cert.getKeyUsage();
        Date notAfter = cert.getNotAfter();
        Date notBefore = cert.getNotBefore();

        BigInteger serialNumber = cert.getSerialNumber();
        String sigAlgName = cert.getSigAlgName();
        String sigAlgOID = cert.getSigAlgOID();
        byte[] sigAlgParams = cert.getSigAlgParams();

        byte[] signature = cert.getSignature();

        Collection<List<?>> subjectAlternativeNames = null;
        try {
            subjectAlternativeNames = cert.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            ex = e;
        }

        Object subjectUniqueID = cert.getSubjectUniqueID();
        X500Principal subjectX500Principal = cert.getSubjectX500Principal();

        byte[] tbsCertificate = null;
        try {
            tbsCertificate = cert.getTBSCertificate();
        } catch (CertificateEncodingException e) {
            ex = e;
        }
        int version = cert.getVersion();

        // need to encapsulate the checkVality() exception
        boolean isValid = false;
        try {
            // Validity is checked against the current time; the outcome is only logged and
            // recorded, not returned.
            cert.checkValidity();
            isValid = true;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            ex = e;
        }

        LOG.debug(String.format("logCertDetails subject DN              '%s'", subjectX500Principal == null ? "null" : subjectX500Principal.getName()));
        LOG.debug(String.format("               extendedKeyUsage        '%s'", extendedKeyUsage == null ? "null" : extendedKeyUsage.toString()));
        LOG.debug(String.format("               issuerAlternativeNames  '%s'", issuerAlternativeNames == null ? "null" : issuerAlternativeNames.toString()));
        LOG.debug(String.format("               issuerUniqueID          '%s'", issuerUniqueID == null ? "null" : issuerUniqueID));
        LOG.debug(String.format("               issuer DN               '%s'", issuerX500Principal == null ? "null" : issuerX500Principal.getName()));
        LOG.debug(String.format("               keyUsage                '%s'", keyUsage == null ? "null" : keyUsage));
        LOG.debug(String.format("               notAfter                '%s'", notAfter == null ? "null" : notAfter.toString()));
        LOG.debug(String.format("               notBefore               '%s'", notBefore == null ? "null" : notBefore.toString()));
        LOG.debug(String.format("               serialNumber            '%s'", serialNumber == null ? "null" : serialNumber.toString()));
        LOG.debug(String.format("               sigAlgName              '%s'", sigAlgName == null ? "null" : sigAlgName));
        LOG.debug(String.format("               sigAlgOID               '%s'", sigAlgOID == null ? "null" : sigAlgOID));
        LOG.debug(String.format("               sigAlgParams            '%s'", sigAlgParams == null ? "null" : toHexString(sigAlgParams, ",")));
        LOG.debug(String.format("               signature               '%s'", signature == null ? "null" : toHexString(signature, ",")));
        LOG.debug(String.format("               subjectAlternativeNames '%s'", subjectAlternativeNames == null ? "null" : subjectAlternativeNames.toString()));
        LOG.debug(String.format("               subjectUniqueID         '%s'", subjectUniqueID == null ? "null" : subjectUniqueID));
        LOG.debug(String.format("               subjectX500Principal    '%s'", subjectX500Principal == null ? "null" : subjectX500Principal.toString()));
        LOG.debug(String.format("               tbsCertificate          '%s'", tbsCertificate != null ? toHexString(tbsCertificate, ",") : "null"));
        LOG.debug(String.format("               version                 '%s'", version));

        LOG.debug(String.format("               isValid                 '%s'", isValid));
        // Thrown after all debug lines are written, so the log always shows the full cert even
        // when it is rejected.
        if (ex != null) {
            throw ex;
        }
    }

    /**
     * Formats each byte as two uppercase hex digits, with the separator placed between bytes only.
     * Example: {0x0A, (byte) 0xFF} with "," gives "0A,FF". A null or empty array gives "".
     */
    private String toHexString(byte[] ba, String separator) {
        StringBuilder hex = new StringBuilder();
        if (ba != null && ba.length > 0) {
            String sep = "";
            for (byte b : ba) {
                hex.append(String.format("%s%02X", sep, b));
                sep = separator;
            }
        }
        return hex.toString();
    }

    /*
     * Validate the whole chain with the proxy root cert as the only trust anchor
     */
    private static boolean isTrustedByProxyCert(X509Certificate[] chain, String authType) {
        try {
            // An empty in-memory store of the default type: loading with a null stream initialises
            // it empty, and it then holds only the proxy cert under the alias "proxy".
            KeyStore proxyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            proxyStore.load(null, null);
            proxyStore.setCertificateEntry("proxy", proxyCert);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(proxyStore);
            // Only the first X509TrustManager is used. Reaching the return means its full path
            // validation against the proxy cert succeeded.
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    ((X509TrustManager) tm).checkServerTrusted(chain, authType);
                    return true;
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            // Any security or IO failure, including the chain not chaining to the proxy cert,
            // turns into a false result rather than an exception.
            LOG.info(String.format("checkServerTrusted chain is not signed by the proxy root cert '%s'", e.getLocalizedMessage()));
        }
        return false;
    }

    /*
     * Reload the proxy cert when forced, or when the cert regex of the VPN connection config has changed
     */
    public static boolean reloadProxyCert(boolean forceReload) {
        boolean success = true;

        // The config comes from the manager's cache, so no fetch happens here; a null config
        // leaves the current cert and regex untouched.
        VPNConnectionConfig oVPNConnectionConfig = SavvyConnectApplication.getVpnConnectionConfigManager().getCachedConfig();
        if (oVPNConnectionConfig == null) {
            LOG.info("reloadAcmeProxyCert sees VPN Connection Config is NULL");
        } else {
            String oVPNConfigProxyCertRegex = oVPNConnectionConfig.getProxyCertRegex();
            boolean loadCert = false;
            // A forced reload runs even when the config's regex is null. An unforced one needs a
            // non-null regex that differs from the stored one. Example: stored "abc" with config
            // "abc" skips the load, while config "abd" triggers it.
            if (forceReload) {
                // if we are forcing reload, attempt to reload every time
                loadCert = true;
            } else {
                if (oVPNConfigProxyCertRegex != null) {
                    if (!oVPNConfigProxyCertRegex.equals(proxyCertRegex)) {
                        // if we are not forcing reload, we only attempt to reload if the CertRegex has changed
                        loadCert = true;
                    }
                }
            }
            if (loadCert) {
                loadProxyCert(oVPNConfigProxyCertRegex);
                // The regex is stored even when no cert matched, so later unforced calls with the
                // same regex do not retry the lookup.
                proxyCertRegex = oVPNConfigProxyCertRegex;
            }
        }

        // The result only says whether a proxy cert is held now; with a null config but a cert
        // loaded earlier it still returns true.
        if (proxyCert == null) {
            success = false;
        }

        return success;
    }

    /**
     * Accepts a chain the default manager trusts; otherwise it accepts the chain only through the
     * proxy-cert fallback, and rethrows the default manager's exception when that fails too.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        LOG.info("checkServerTrusted START");
        for (X509Certificate c : chain) {
            logCertDetails(c);
        }
        try {
            // The default trust store is tried first, so the proxy cert is consulted only for
            // chains the platform rejects.
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException ce) {
            // see if there is a root cert in the list of certs that matches the subject name of the proxy root cert
            boolean accepetRootCert = false;
            X509Certificate rootCert = findRootCert(Arrays.asList(chain));
            // The fallback needs both a loaded proxy cert and a root found in the chain; without
            // either, the chain is rejected.
            if (proxyCert != null && rootCert != null) {
                LOG.debug("checkServerTrusted dumping proxy cert");
                logCertDetails(proxyCert);
                LOG.debug("checkServerTrusted dumping root cert of request");
                logCertDetails(rootCert);

                // The root's issuer name, not its subject, is compared with the proxy cert's
                // subject, in RFC 2253 string form. A name match alone is not enough: the chain
                // must also verify against the proxy cert as the only anchor.
                String rootCertIssuerName = rootCert.getIssuerX500Principal().getName();
                String proxyCertSubjectName = proxyCert.getSubjectX500Principal().getName();
                if (rootCertIssuerName != null && rootCertIssuerName.equals(proxyCertSubjectName) && isTrustedByProxyCert(chain, authType)) {
                    accepetRootCert = true;
                    LOG.info(String.format("checkServerTrusted will accept root cert with principal name '%s', as it matches the Acme proxy root cert's subject name", rootCertIssuerName));
                } else {
                    LOG.info(String.format("checkServerTrusted will NOT accept root cert with principal name '%s', as it DOES NOT matches the Acme proxy root cert's subject name", rootCertIssuerName));
                }
            }

            // The original exception from the default manager is rethrown, so callers see the
            // platform's reason for rejection.
            if (!accepetRootCert) {
                LOG.info(String.format("checkServerTrusted rejected root cert with issuer '%s' and subject '%s' with exception '%s', dumping entire cert: '%s'",
                        rootCert.getIssuerX500Principal().getName(), rootCert.getSubjectX500Principal().getName(), ce.getLocalizedMessage(), rootCert.toString()));
                throw ce;
            }
        }
        LOG.info("checkServerTrusted DONE");
    }

    /**
     * Client certificates get no proxy fallback; the default manager decides alone.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // default behaviour
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Only the default manager's issuers are reported; the proxy cert is not added.
        return this.defaultTrustManager.getAcceptedIssuers();
    }

}
