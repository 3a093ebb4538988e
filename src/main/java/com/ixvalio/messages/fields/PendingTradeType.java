/*
 * Holds two pending trade kinds as shared instances, SUBJECT on code '0' and THIRDPARTYCONFIRMABLE
 * on '1'. The accessors return those same objects, and the private constructor allows no others.
 */
package com.ixvalio.messages.fields;

/**
 * Kind of a pending trade.
 */
public final class PendingTradeType extends AbstractCharEnumField {

	private static final PendingTradeType SUBJECT = new PendingTradeType('0', "SUBJECT");
	private static final PendingTradeType THIRDPARTYCONFIRMABLE = new PendingTradeType('1', "THIRDPARTYCONFIRMABLE");

	private PendingTradeType(char value, String name) {
		super(value, name);
	}

	public static PendingTradeType SUBJECT() {
		return SUBJECT;
	}

	public static PendingTradeType THIRDPARTYCONFIRMABLE() {
		return THIRDPARTYCONFIRMABLE;
	}
}
