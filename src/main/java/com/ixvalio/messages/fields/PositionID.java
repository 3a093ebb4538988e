package com.ixvalio.messages.fields;

/**
 * Identifier of a position.
 */
public final class PositionID extends AbstractStringField {

	/**
	 * Private, so only code inside this class can create an instance.
	 */
	private PositionID(String value) {
		super(value);
	}
}
