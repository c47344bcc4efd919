/*
 * Builds the Jersey client configuration as a fixed chain of steps: pick plain HTTP or an SSL
 * protocol, load a keystore, copy one private key, choose how servers are trusted, then complete.
 * The step interfaces each return the next one, so the compiler enforces that order, and one
 * Configurator object carries the loaded stores and password from step to step in its fields. The
 * result goes into the shared static clientConfig, which Requester reads once through
 * getClientConfig() when it first creates its client.
 */
package com.cc.rest.client;

import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ClientConfigurator {
	/**
	 * Shared by every configurator run: noSSL() or complete() replace it, and getClientConfig()
	 * creates a default one if neither has run.
	 */
	private static ClientConfig clientConfig;

	public enum SOCKET_PROTOCOL {
		SSL, TLS
	}

	public enum STORE_TYPE {
		JKS, PKCS12
	}


	/**
	 * Entry step: noSSL() ends the chain at once, while protocol() starts the certificate steps.
	 */
	public interface Ssl {
		public void noSSL();
		public Keystore protocol(SOCKET_PROTOCOL socketProtocol) throws NoSuchAlgorithmException;
	}

	public interface Keystore {
		public PrivateKey keystore(STORE_TYPE type, String path, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException;
	}

	public interface PrivateKey {
		public Truststore privateKey(String alias, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException;
	}

	/**
	 * Last choice before completion: trust the loaded keystore, trust a separate store, or keep
	 * trustStore null through trustAllCerts().
	 */
	public interface Truststore {
		public Complete useKeystoreAsTruststore();
		public Complete trustAllCerts();
		public Complete truststore(STORE_TYPE type, String path, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException;
	}
	
	public interface Complete {
		public void complete() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException;
	}

	public static Ssl configure() {
		return new Configurator();
	}

	/**
	 * Each step method returns this object typed as the next step, so state set by earlier calls
	 * stays in these fields until complete() reads it.
	 */
	public static class Configurator implements Ssl, Keystore, PrivateKey, Truststore, Complete {

		private KeyManagerFactory keyManagerFactory;
		private TrustManagerFactory trustManagerFactory;
		private KeyStore keyStore;
		private String keyStorePass;
		/**
		 * Holds only the key entry chosen in privateKey(), so the key manager can present no other
		 * key.
		 */
		private KeyStore keyStoreForSSL;
		private KeyStore trustStore;
		private SSLContext sslContext;

		@Override
		public void noSSL() {
			clientConfig = new DefaultClientConfig();
		}

		@Override
		public void complete() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
			keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// keyStorePass works here because privateKey() stored the copied entry under the
			// keystore password.
			keyManagerFactory.init(keyStoreForSSL, keyStorePass.toCharArray());

			// trustStore is null only when the chain went through trustAllCerts().
			if (trustStore != null) {
				trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init(trustStore);
			}

			// used when no truststore was chosen (trustAllCerts)
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				@Override
				public void checkClientTrusted(X509Certificate[] certs, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] certs, String authType) {
				}
			} };

			// sslContext comes from protocol(), which the chain always calls before this; a null
			// SecureRandom makes JSSE use its default.
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory != null ? trustManagerFactory.getTrustManagers() : trustAllCerts, null);
			
			// A new config each time, so a second completed chain replaces the first.
			clientConfig = new DefaultClientConfig();

			HostnameVerifier hostnameVerifier;
			if (trustManagerFactory != null) {
				hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			} else {
				// used when no truststore was chosen (trustAllCerts)
				hostnameVerifier = new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				};
			}

			HTTPSProperties httpsProperties = new HTTPSProperties(hostnameVerifier, sslContext);

			// Jersey's URLConnection-based client reads this property to set up HTTPS connections.
			clientConfig.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES, httpsProperties);
		}

		@Override
		public Complete useKeystoreAsTruststore() {
			// Uses the full store loaded by keystore(), not the single-entry copy in
			// keyStoreForSSL.
			trustStore = keyStore;
			return this;
		}

		@Override
		public Complete trustAllCerts() {
			return this;
		}

		@Override
		public Keystore protocol(SOCKET_PROTOCOL socketProtocol) throws NoSuchAlgorithmException {
			// name() yields "SSL" or "TLS", which JSSE accepts as protocol names.
			sslContext = SSLContext.getInstance(socketProtocol.name());
			return this;
		}

		@Override
		public Complete truststore(STORE_TYPE type, String path, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
			trustStore = KeyStore.getInstance(type.name());
			// try-with-resources closes the file even when load fails; the exception still reaches
			// the caller.
			try (FileInputStream in = new FileInputStream(path)) {
				trustStore.load(in, password.toCharArray());
			}
			return this;
		}

		@Override
		public PrivateKey keystore(STORE_TYPE type, String path, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
			keyStore = KeyStore.getInstance(type.name());
			try (FileInputStream in = new FileInputStream(path)) {
				keyStore.load(in, password.toCharArray());
			}
			// Kept because privateKey() and complete() both need the store password later.
			keyStorePass = password;
			return this;
		}

		@Override
		public Truststore privateKey(String alias, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
			// Always an in-memory JKS store, even when the source was PKCS12; load(null, ...) just
			// makes it empty.
			keyStoreForSSL = KeyStore.getInstance(STORE_TYPE.JKS.name());
			keyStoreForSSL.load(null, keyStorePass.toCharArray());
			// The key is read with its own password but saved under the store password, e.g. alias
			// "client" with key password "k" in a store opened with "s" is copied protected by
			// "s".
			keyStoreForSSL.setKeyEntry(alias, keyStore.getKey(alias, password.toCharArray()), keyStorePass.toCharArray(), keyStore.getCertificateChain(alias));
			return this;
		}
	}


	/**
	 * Lazily falls back to a plain default config when no chain has run.
	 */
	protected static ClientConfig getClientConfig() {
		if (clientConfig == null) {
			clientConfig = new DefaultClientConfig();
		}
		return clientConfig;
	}

}
