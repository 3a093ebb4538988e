package com.ixvalio.messages.fields;

/**
 * Status of a strategy.
 */
public final class StrategyStatus extends AbstractCharEnumField {

	/**
	 * Private, so only code inside this class can create an instance.
	 */
	private StrategyStatus(char value, String name) {
		super(value, name);
	}
}
