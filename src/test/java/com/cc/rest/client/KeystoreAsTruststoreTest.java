/*
 * Runs the TLS case trusting the back end through stubs/backend.p12, the same store that supplies
 * the client key.
 */
package com.cc.rest.client;

import com.cc.rest.client.ClientConfigurator.Complete;
import com.cc.rest.client.ClientConfigurator.Truststore;

public class KeystoreAsTruststoreTest extends TlsCase {
	@Override
	protected Complete trust(Truststore truststore) {
		return truststore.useKeystoreAsTruststore();
	}
}
