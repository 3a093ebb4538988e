/*
 * Holds the confirmation results as shared instances, ACCEPTED on code '0' and REJECTED on '1'.
 * Each accessor returns its static instance, and the private constructor allows no further values.
 */
package com.ixvalio.messages.fields;

/**
 * Result of a trade confirmation.
 */
public final class TradeConfirmationStatus extends AbstractCharEnumField {

	private static final TradeConfirmationStatus ACCEPTED = new TradeConfirmationStatus('0', "ACCEPTED");
	private static final TradeConfirmationStatus REJECTED = new TradeConfirmationStatus('1', "REJECTED");

	private TradeConfirmationStatus(char value, String name) {
		super(value, name);
	}

	public static TradeConfirmationStatus ACCEPTED() {
		return ACCEPTED;
	}

	public static TradeConfirmationStatus REJECTED() {
		return REJECTED;
	}
}
