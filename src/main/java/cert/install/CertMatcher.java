/*
 * Wraps one compiled regex and tests it against a certificate's subject common name, as
 * CertUtils.getCommonName extracts it.
 */
package cert.install;

import java.security.cert.X509Certificate;
import java.util.regex.Pattern;

/**
 * Tells whether a certificate is the proxy CA: its subject's common name matches the regex the
 * server gives.
 */
public class CertMatcher {
    private final Pattern pattern;

    private CertMatcher(String regex) {
        pattern = Pattern.compile(regex);
    }

    public static CertMatcher getInstance(String regex) {
        // A null regex is compiled as an empty pattern, so Pattern.compile never receives null.
        return new CertMatcher(regex == null ? "" : regex);
    }

    public boolean matches(X509Certificate certificate) {
        String commonName = CertUtils.getCommonName(certificate);
        // find() accepts a match anywhere in the name, so regex "Proxy" accepts CN "Test Proxy
        // CA"; a certificate whose subject has no CN never matches.
        return commonName != null && pattern.matcher(commonName).find();
    }
}
