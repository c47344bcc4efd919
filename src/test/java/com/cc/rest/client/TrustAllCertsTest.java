/*
 * Runs the TLS case with trust set by trustAllCerts, loading no truststore file.
 */
package com.cc.rest.client;

import com.cc.rest.client.ClientConfigurator.Complete;
import com.cc.rest.client.ClientConfigurator.Truststore;

public class TrustAllCertsTest extends TlsCase {
	@Override
	protected Complete trust(Truststore truststore) {
		return truststore.trustAllCerts();
	}
}
