package com.cc.rest.client;

import static org.junit.Assert.assertEquals;

import backend.BackendStub;
import com.cc.rest.client.ClientConfigurator.Complete;
import com.cc.rest.client.ClientConfigurator.SOCKET_PROTOCOL;
import com.cc.rest.client.ClientConfigurator.STORE_TYPE;
import com.cc.rest.client.ClientConfigurator.Truststore;

import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests over TLS with the client certificate of stubs/backend.p12, trusting the back end as each subclass chooses.
 * Each subclass runs in a JVM of its own, as Requester keeps the Client of its first request.
 */
public abstract class TlsCase {
	private static BackendStub backend;

	@BeforeClass
	public static void start() throws Exception {
		backend = new BackendStub(0, 0);
	}

	@AfterClass
	public static void stop() {
		backend.stop();
	}

	protected abstract Complete trust(Truststore truststore) throws Exception;

	protected Map<?, ?> postOverTls() throws Throwable {
		trust(ClientConfigurator.configure().protocol(SOCKET_PROTOCOL.TLS).keystore(STORE_TYPE.PKCS12, BackendStub.KEY_STORE, "changeit").privateKey("backend", "changeit")).complete();
		return Requester.create().endpoint("https://localhost:" + backend.httpsPort()).path(RequesterTest.PATH.ITEMS).post(Collections.singletonMap("name", "a")).getResponseObject(Map.class);
	}

	@Test
	public void postsOverTlsWithClientCertificate() throws Throwable {
		assertEquals("a", postOverTls().get("name"));
	}
}
