package com.ixvalio.messages.fields;

/**
 * Identifier of a market data entry.
 */
public final class MDEntryID extends AbstractStringField {

	private MDEntryID(String value) {
		super(value);
	}

	/**
	 * Each call makes a new instance, so compare with equals, not ==.
	 */
	public static MDEntryID createMDEntryID(String value) {
		return new MDEntryID(value);
	}
}
