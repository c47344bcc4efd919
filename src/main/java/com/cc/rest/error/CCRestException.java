/*
 * Checked exception whose message is the wrapped RestError's message; a null RestError makes the
 * constructor throw NullPointerException.
 */
package com.cc.rest.error;

public class CCRestException extends Exception {
	private static final long serialVersionUID = 1L;

	private final RestError restError;

	public CCRestException(RestError restError) {
		super(restError.getMessage());
		this.restError = restError;
	}

	public RestError getRestError() {
		return restError;
	}
}
