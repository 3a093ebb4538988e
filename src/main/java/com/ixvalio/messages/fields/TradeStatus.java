/*
 * Holds the trade states as shared instances: NEW on code '0', CORRECTED on '1' and CANCELED on
 * '2'. Each accessor returns its static instance, and the private constructor keeps other values
 * from being made.
 */
package com.ixvalio.messages.fields;

/**
 * Status of a trade.
 */
public final class TradeStatus extends AbstractCharEnumField {

	private static final TradeStatus NEW = new TradeStatus('0', "NEW");
	private static final TradeStatus CORRECTED = new TradeStatus('1', "CORRECTED");
	private static final TradeStatus CANCELED = new TradeStatus('2', "CANCELED");

	private TradeStatus(char value, String name) {
		super(value, name);
	}

	public static TradeStatus NEW() {
		return NEW;
	}

	public static TradeStatus CORRECTED() {
		return CORRECTED;
	}

	public static TradeStatus CANCELED() {
		return CANCELED;
	}
}
