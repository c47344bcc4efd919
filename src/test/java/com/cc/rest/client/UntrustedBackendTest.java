/*
 * Expects the TLS post to fail: the store loaded here lacks the certificate BackendStub presents,
 * so the handshake is rejected before any response arrives.
 */
package com.cc.rest.client;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cc.rest.client.ClientConfigurator.Complete;
import com.cc.rest.client.ClientConfigurator.STORE_TYPE;
import com.cc.rest.client.ClientConfigurator.Truststore;
import com.sun.jersey.api.client.ClientHandlerException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

/** A trust store without the back end's certificate: the JDK's own. */
public class UntrustedBackendTest extends TlsCase {
	@Override
	protected Complete trust(Truststore truststore) throws Exception {
		return truststore.truststore(STORE_TYPE.JKS, System.getProperty("java.home") + "/lib/security/cacerts", "changeit");
	}

	@Override
	@Test
	public void postsOverTlsWithClientCertificate() throws Throwable {
		// assertThrows returns the exception so its cause can be checked; the client reports the
		// failure as a ClientHandlerException.
		ClientHandlerException e = assertThrows(ClientHandlerException.class, this::postOverTls);
		// The cause shows that the handshake itself failed, not some other transport error.
		assertTrue(e.getCause() instanceof SSLHandshakeException);
	}
}
