package com.zenrenex.net;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;

/**
 * A DefaultHttpClient whose https scheme trusts exactly one X.509 certificate, for a server whose
 * certificate is self-signed. Plain http is unchanged.
 */
public class SSLHttpClient extends DefaultHttpClient {
	private final SSLSocketFactory mSslSocketFactory;

	/**
	 * Reads one X.509 certificate from the stream, which the caller closes. The trust store holds
	 * that certificate only, so any other server certificate fails the handshake.
	 */
	public SSLHttpClient(InputStream certStream) throws IOException, CertificateException {
		Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(certStream);
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with nulls creates an empty key store.
			trustStore.load(null, null);
			trustStore.setCertificateEntry("ca", cert);
			mSslSocketFactory = new SSLSocketFactory(trustStore);
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
	}

	/**
	 * Called on first use of the connection manager, after the constructor has run.
	 */
	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", mSslSocketFactory, 443));
		return new BasicClientConnectionManager(registry);
	}
}
