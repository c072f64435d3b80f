/*
 * Builds HTTP clients and checks server certificates against the server.crt resource loaded next
 * to this class. The feature flag SELF_SIGNED_CERT controls the behaviour. When it is on, inst()
 * builds an SSLHttpClient from that certificate, and validateX509Certificate checks a presented
 * certificate through the single-entry trust manager from x509TrustManagerInst. When it is off,
 * inst() returns a plain DefaultHttpClient and validation rejects every certificate.
 */
package com.zenrenex.tiles.server_interface;

import com.zenrenex.util.Log;
import com.zenrenex.net.SSLHttpClient;
import com.zenrenex.tiles.Features;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class ClientFactory {
    /* X.509 server certificate bundled as a resource next to this class */
    private static final String CERT_NAME = "server.crt";
    private static final String TAG = ClientFactory.class.getName();

    public static HttpClient inst() throws IOException, CertificateException {
        if (Features.SELF_SIGNED_CERT.isEnabled()) {
            // Try-with-resources closes the resource stream as soon as the SSLHttpClient
            // constructor returns.
            try (InputStream instStream = ClientFactory.class.getResourceAsStream(CERT_NAME)) {
                return new SSLHttpClient(instStream);
            }
        } else {
            return new DefaultHttpClient();
        }
    }

    public static X509TrustManager x509TrustManagerInst(Certificate cert) throws CertificateException,
            KeyStoreException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty in-memory keystore; without it setCertificateEntry
        // throws KeyStoreException.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        // Only the first trust manager is used, and the cast relies on it being an
        // X509TrustManager.
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    public static boolean validateX509Certificate(X509Certificate cert) {
        if (Features.SELF_SIGNED_CERT.isEnabled()) {
            try {
                try (InputStream instStream = ClientFactory.class.getResourceAsStream(CERT_NAME)) {
                    Certificate localCert = CertificateFactory.getInstance("X.509").generateCertificate(instStream);
                    X509TrustManager trustManager = x509TrustManagerInst(localCert);
                    trustManager.checkServerTrusted(new X509Certificate[]{cert}, "ECDH_RSA");
                }
            } catch (IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException e) {
                Log.e(TAG, e);
                return false;
            }
            return true;
        } else {
            // With the feature off, every certificate is rejected.
            return false;
        }
    }
}
