package com.ixvalio.messages.fields;

/**
 * Identifier a client gives to one of its strategies.
 */
public final class ClientStrategyID extends AbstractStringField {

	/**
	 * There is no factory here; null is still refused by the base constructor.
	 */
	private ClientStrategyID(String value) {
		super(value);
	}
}
