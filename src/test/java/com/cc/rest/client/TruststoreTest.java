/*
 * Runs the TLS case with a separately loaded truststore, stubs/backend.p12, the same file
 * BackendStub uses for its key and its trusted certificates.
 */
package com.cc.rest.client;

import backend.BackendStub;
import com.cc.rest.client.ClientConfigurator.Complete;
import com.cc.rest.client.ClientConfigurator.STORE_TYPE;
import com.cc.rest.client.ClientConfigurator.Truststore;

public class TruststoreTest extends TlsCase {
	@Override
	protected Complete trust(Truststore truststore) throws Exception {
		return truststore.truststore(STORE_TYPE.PKCS12, BackendStub.KEY_STORE, "changeit");
	}
}
