package com.ixvalio.ibus.stql;

/**
 * Raised when an STQL query is malformed.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message names the offending token or character.
	 */
	public ParseException(String message) {
		super(message);
	}
}
