/*
 * Wraps a trading session identifier string, and new instances come only from the static factory
 * method.
 */
package com.ixvalio.messages.fields;

/**
 * Identifier of a trading session.
 */
public final class TradingSessionID extends AbstractStringField {

	private TradingSessionID(String value) {
		super(value);
	}

	public static TradingSessionID createTradingSessionID(String value) {
		return new TradingSessionID(value);
	}
}
