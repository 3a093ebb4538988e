/*
 * Declares the fixed order types as shared instances, each pairing a one-character wire code with
 * its name: digits '1' to '4' for Market through StopLimit, and letters 'K' and 'P' for
 * MarketToLimit and Pegged. Each accessor returns the same static instance on every call, and the
 * private constructor keeps outside code from adding values.
 */
package com.ixvalio.messages.fields;

/**
 * Type of an order.
 */
public final class OrdType extends AbstractCharEnumField {

	private static final OrdType Market = new OrdType('1', "Market");
	private static final OrdType Limit = new OrdType('2', "Limit");
	private static final OrdType StopLoss = new OrdType('3', "StopLoss");
	private static final OrdType StopLimit = new OrdType('4', "StopLimit");
	private static final OrdType MarketToLimit = new OrdType('K', "MarketToLimit");
	private static final OrdType Pegged = new OrdType('P', "Pegged");

	private OrdType(char value, String name) {
		super(value, name);
	}

	public static OrdType Market() {
		return Market;
	}

	public static OrdType Limit() {
		return Limit;
	}

	public static OrdType StopLoss() {
		return StopLoss;
	}

	public static OrdType StopLimit() {
		return StopLimit;
	}

	public static OrdType MarketToLimit() {
		return MarketToLimit;
	}

	public static OrdType Pegged() {
		return Pegged;
	}
}
