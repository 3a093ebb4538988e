package com.ixvalio.messages.fields;

/**
 * Identifier of a request for quote given by the server.
 */
public final class RFQID extends AbstractStringField {

	private RFQID(String value) {
		super(value);
	}

	/**
	 * A new object on every call; nothing is cached.
	 */
	public static RFQID createRFQID(String value) {
		return new RFQID(value);
	}
}
