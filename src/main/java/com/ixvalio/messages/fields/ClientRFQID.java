package com.ixvalio.messages.fields;

/**
 * Identifier a client gives to one of its requests for quote.
 */
public final class ClientRFQID extends AbstractStringField {

	private ClientRFQID(String value) {
		super(value);
	}

	/**
	 * Each call makes a new instance; equality is by value, so compare with equals.
	 */
	public static ClientRFQID createClientRFQID(String value) {
		return new ClientRFQID(value);
	}
}
