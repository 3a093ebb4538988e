package com.ixvalio.messages.fields;

/**
 * Condition on the trading of an order.
 */
public final class TradingCondition extends AbstractCharEnumField {

	/**
	 * Private, so only code inside this class can create an instance.
	 */
	private TradingCondition(char value, String name) {
		super(value, name);
	}
}
