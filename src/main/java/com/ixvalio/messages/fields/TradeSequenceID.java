/*
 * Wraps a trade sequence identifier string, which is created only through its static factory.
 */
package com.ixvalio.messages.fields;

/**
 * Sequence identifier of a trade.
 */
public final class TradeSequenceID extends AbstractStringField {

	private TradeSequenceID(String value) {
		super(value);
	}

	public static TradeSequenceID createTradeSequenceID(String value) {
		return new TradeSequenceID(value);
	}
}
