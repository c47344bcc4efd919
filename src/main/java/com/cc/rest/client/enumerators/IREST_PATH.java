package com.cc.rest.client.enumerators;

/**
 * Path segment of a request, typically implemented by an enum
 */
public interface IREST_PATH {
	public String getPath();
}
