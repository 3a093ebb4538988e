/*
 * Holds six confirmation states as shared instances on codes '0' to '5', each pairing a code with
 * its name. The accessors return the same static objects, and the private constructor keeps others
 * from being made.
 */
package com.ixvalio.messages.fields;

/**
 * How far a pending trade is confirmed by its buyer and seller.
 */
public final class TradeConfirmationState extends AbstractCharEnumField {

	private static final TradeConfirmationState NOT_CONFIRMED = new TradeConfirmationState('0', "NOT_CONFIRMED");
	private static final TradeConfirmationState BUYER_CONFIRMED = new TradeConfirmationState('1', "BUYER_CONFIRMED");
	private static final TradeConfirmationState SELLER_CONFIRMED = new TradeConfirmationState('2', "SELLER_CONFIRMED");
	private static final TradeConfirmationState REJECTED = new TradeConfirmationState('3', "REJECTED");
	private static final TradeConfirmationState ALLOCATED = new TradeConfirmationState('4', "ALLOCATED");
	/**
	 * BUYER_SELLER_CONFIRMED takes code '5', after REJECTED and ALLOCATED, so the code order does
	 * not follow the order in which a trade gains confirmations. Nothing here ranks states by
	 * their codes.
	 */
	private static final TradeConfirmationState BUYER_SELLER_CONFIRMED = new TradeConfirmationState('5', "BUYER_SELLER_CONFIRMED");

	private TradeConfirmationState(char value, String name) {
		super(value, name);
	}

	public static TradeConfirmationState NOT_CONFIRMED() {
		return NOT_CONFIRMED;
	}

	public static TradeConfirmationState BUYER_CONFIRMED() {
		return BUYER_CONFIRMED;
	}

	public static TradeConfirmationState SELLER_CONFIRMED() {
		return SELLER_CONFIRMED;
	}

	public static TradeConfirmationState REJECTED() {
		return REJECTED;
	}

	public static TradeConfirmationState ALLOCATED() {
		return ALLOCATED;
	}

	public static TradeConfirmationState BUYER_SELLER_CONFIRMED() {
		return BUYER_SELLER_CONFIRMED;
	}
}
