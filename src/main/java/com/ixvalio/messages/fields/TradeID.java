/*
 * Wraps a trade identifier string, which can be built only through the static factory.
 */
package com.ixvalio.messages.fields;

/**
 * Identifier of a trade.
 */
public final class TradeID extends AbstractStringField {

	private TradeID(String value) {
		super(value);
	}

	public static TradeID createTradeID(String value) {
		return new TradeID(value);
	}
}
