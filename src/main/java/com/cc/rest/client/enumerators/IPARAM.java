package com.cc.rest.client.enumerators;

/**
 * Query parameter of a request, typically implemented by an enum
 */
public interface IPARAM {
	public String getStringValue();
}
