package com.ixvalio.messages.fields;

/**
 * Type of a strategy report.
 */
public final class StrategyExecType extends AbstractCharEnumField {

	/**
	 * Private, so only code inside this class can create an instance.
	 */
	private StrategyExecType(char value, String name) {
		super(value, name);
	}
}
