package com.ixvalio.messages.fields;

/**
 * Identifier of a market data request.
 */
public final class MDReqID extends AbstractStringField {

	private MDReqID(String value) {
		super(value);
	}

	/**
	 * Each call makes a new instance, so compare with equals, not ==.
	 */
	public static MDReqID createMDReqID(String value) {
		return new MDReqID(value);
	}
}
