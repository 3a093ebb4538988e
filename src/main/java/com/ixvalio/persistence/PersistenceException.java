package com.ixvalio.persistence;

/**
 * Failure to persist transactional data; the transaction is rolled back.
 */
public class PersistenceException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
