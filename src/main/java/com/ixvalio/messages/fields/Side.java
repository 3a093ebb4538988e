/*
 * Holds the order sides BUY on code '1' and SELL on '2', each a single shared instance returned by
 * its accessor.
 */
package com.ixvalio.messages.fields;

/**
 * Side of an order.
 */
public final class Side extends AbstractCharEnumField {

	private static final Side BUY = new Side('1', "BUY");
	private static final Side SELL = new Side('2', "SELL");

	private Side(char value, String name) {
		super(value, name);
	}

	public static Side BUY() {
		return BUY;
	}

	public static Side SELL() {
		return SELL;
	}
}
