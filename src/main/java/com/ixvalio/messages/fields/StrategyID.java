package com.ixvalio.messages.fields;

/**
 * Identifier of a strategy given by the server.
 */
public final class StrategyID extends AbstractStringField {

	/**
	 * Private, so only code inside this class can create an instance.
	 */
	private StrategyID(String value) {
		super(value);
	}
}
