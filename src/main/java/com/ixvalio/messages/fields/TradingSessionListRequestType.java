/*
 * Holds the single request kind TSL_ACTIVE, on code '0', as a shared instance, and its accessor
 * returns the same object on every call.
 */
package com.ixvalio.messages.fields;

/**
 * Kind of a trading session list request.
 */
public final class TradingSessionListRequestType extends AbstractCharEnumField {

	private static final TradingSessionListRequestType TSL_ACTIVE = new TradingSessionListRequestType('0', "TSL_ACTIVE");

	private TradingSessionListRequestType(char value, String name) {
		super(value, name);
	}

	public static TradingSessionListRequestType TSL_ACTIVE() {
		return TSL_ACTIVE;
	}
}
