/*
 * Stand-in for the device's trusted CA certificate store ("AndroidCAStore"), which the Robolectric host
 * lacks; see the class comment.
 */
package device;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Stand-in for the device's store of trusted CA certificates, KeyStore "AndroidCAStore" (the
 * system's and those the user installed in Settings), which the Robolectric host does not have.
 * Like Android's user store (cacerts-added) it is a directory with one DER certificate per file;
 * an alias is "user:" and the file name. {@link #installByUser} is the host's part of the user
 * installing a CA certificate in Settings.
 */
public final class AndroidCaStoreStandIn extends Provider {
    private static final String NAME = "AndroidCaStoreStandIn";
    private static final String ALIAS_PREFIX = "user:";
    private static volatile File directory;

    private AndroidCaStoreStandIn() {
        super(NAME, "1.0", "Stand-in for the AndroidCAStore key store");
        put("KeyStore.AndroidCAStore", Spi.class.getName());
    }

    /** Makes "AndroidCAStore" the (empty or not) directory's certificates. */
    public static void register(File storeDirectory) {
        storeDirectory.mkdirs();
        directory = storeDirectory;
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidCaStoreStandIn());
        }
    }

    /** What Settings does when the user installs a CA certificate (DER bytes). */
    public static void installByUser(byte[] der) throws IOException {
        try {
            // The file name is the first four bytes of the SHA-1 of the whole DER certificate, as
            // hex, plus ".0"; Android names the file by a hash of the certificate's subject and
            // raises the numeric suffix when two names collide.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(der);
            StringBuilder name = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                name.append(String.format("%02x", digest[i]));
            }
            Files.write(new File(directory, name + ".0").toPath(), der);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key store itself: certificate entries only, read from the directory on each call. */
    public static final class Spi extends KeyStoreSpi {
        private static File file(String alias) {
            return alias.startsWith(ALIAS_PREFIX) ? new File(directory, alias.substring(ALIAS_PREFIX.length())) : null;
        }

        @Override
        public Enumeration<String> engineAliases() {
            List<String> aliases = new ArrayList<>();
            String[] names = directory.list();
            for (String name : names == null ? new String[0] : names) {
                aliases.add(ALIAS_PREFIX + name);
            }
            return Collections.enumeration(aliases);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            File file = file(alias);
            if (file == null || !file.isFile()) {
                return null;
            }
            try {
                return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
            } catch (IOException | CertificateException e) {
                return null;
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            File file = file(alias);
            return file != null && file.isFile();
        }

        @Override
        public int engineSize() {
            return Collections.list(engineAliases()).size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (String alias : Collections.list(engineAliases())) {
                if (cert.equals(engineGetCertificate(alias))) {
                    return alias;
                }
            }
            return null;
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            try {
                installByUser(cert.getEncoded());
            } catch (IOException | CertificateException e) {
                throw new KeyStoreException(e);
            }
        }

        @Override
        public void engineDeleteEntry(String alias) {
            File file = file(alias);
            if (file != null) {
                file.delete();
            }
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            File file = file(alias);
            return file != null && file.isFile() ? new Date(file.lastModified()) : null;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("AndroidCAStore holds certificates only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("AndroidCAStore holds certificates only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidCAStore is kept as it changes");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
