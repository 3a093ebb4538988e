/*
 * Wraps the identifier string of a trade information, and instances come only from the static
 * factory method.
 */
package com.ixvalio.messages.fields;

/**
 * Identifier of a trade information.
 */
public final class TradeInformationID extends AbstractStringField {

	private TradeInformationID(String value) {
		super(value);
	}

	public static TradeInformationID createTradeInformationID(String value) {
		return new TradeInformationID(value);
	}
}
