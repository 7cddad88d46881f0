// Stands in for the RadResponder service: the TLS key of the stand-in (RadResponderService), made at start-up.
package radresponder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

/**
 * A self-signed key for CN=localhost with the names localhost and 127.0.0.1, made with the JDK's keytool.
 */
final class ServiceKey {

    private static final String ALIAS = "radresponder";

    private final char[] password;
    private final KeyStore keyStore;
    private final X509Certificate certificate;

    private ServiceKey(char[] password, KeyStore keyStore) throws Exception {
        this.password = password;
        this.keyStore = keyStore;
        this.certificate = (X509Certificate) keyStore.getCertificate(ALIAS);
    }

    static ServiceKey generate() throws Exception {
        String password = Long.toHexString(System.nanoTime()) + "rr";
        Path dir = Files.createTempDirectory("radresponder-key");
        Path file = dir.resolve("service.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(file)) {
            keyStore.load(in, password.toCharArray());
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
        return new ServiceKey(password.toCharArray(), keyStore);
    }

    /** The server side: the key and its certificate. */
    SSLContext serverContext() throws Exception {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagerFactory.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagerFactory.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Makes this JVM's HttpsURLConnections trust the certificate, as installing it on a phone would.
     */
    void trustInThisJvm() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
        trusted.load(null, null);
        trusted.setCertificateEntry(ALIAS, certificate);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagerFactory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, trustManagerFactory.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                return ("localhost".equals(host) || "127.0.0.1".equals(host))
                        && certificate.equals(session.getPeerCertificates()[0]);
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }
        });
    }
}
