package com.ixvalio.messages.fields;

/**
 * Whether the last fill added or removed liquidity.
 */
public final class LastLiquidityInd extends AbstractCharEnumField {

	/**
	 * This class declares no values and no factory.
	 */
	private LastLiquidityInd(char value, String name) {
		super(value, name);
	}
}
