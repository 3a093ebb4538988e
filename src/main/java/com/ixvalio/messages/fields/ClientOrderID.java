package com.ixvalio.messages.fields;

/**
 * Identifier a client gives to one of its orders.
 */
public final class ClientOrderID extends AbstractStringField {

	private ClientOrderID(String value) {
		super(value);
	}

	/**
	 * Each call makes a new instance; equality is by value, so compare with equals.
	 */
	public static ClientOrderID createClientOrderID(String value) {
		return new ClientOrderID(value);
	}
}
