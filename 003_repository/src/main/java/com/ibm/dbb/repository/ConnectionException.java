package com.ibm.dbb.repository;

/**
 * Thrown when a request to the repository server cannot be made or the server answers with an error.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	private int statusCode = -1;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message the error message
	 * @param statusCode the HTTP status code the server answered with
	 */
	public ConnectionException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	/**
	 * @return the HTTP status code the server answered with, or -1 when there was no answer
	 */
	public int getStatusCode() {
		return statusCode;
	}
}
