package com.ixvalio.messages.fields;

/**
 * Kind of a market data request: market data request or crosser market data request.
 */
public final class MDRequestType extends AbstractCharEnumField {

	/**
	 * MDR is '0' and CMDR is '1'. toString gives the digit and getName the short name.
	 */
	private static final MDRequestType MDR = new MDRequestType('0', "MDR");
	private static final MDRequestType CMDR = new MDRequestType('1', "CMDR");

	private MDRequestType(char value, String name) {
		super(value, name);
	}

	public static MDRequestType MDR() {
		return MDR;
	}

	public static MDRequestType CMDR() {
		return CMDR;
	}
}
