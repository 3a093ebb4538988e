/*
 * Four constructors pass an optional message and cause straight to RuntimeException, so code
 * throwing this exception needs no throws clause.
 */
package com.ixvalio.exception;

/**
 * Base unchecked exception of the server.
 */
public class IxvaLioException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IxvaLioException() {
		super();
	}

	public IxvaLioException(String message) {
		super(message);
	}

	public IxvaLioException(Throwable cause) {
		super(cause);
	}

	public IxvaLioException(String message, Throwable cause) {
		super(message, cause);
	}
}
