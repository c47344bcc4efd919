/*
 * Mutable holder of an error's HTTP status and message; status is 0 and message is null until
 * their setters run.
 */
package com.cc.rest.error;

/**
 * Error body of the back end: {"status":404,"message":"..."}
 */
public class RestError {
	private int status;
	private String message;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
