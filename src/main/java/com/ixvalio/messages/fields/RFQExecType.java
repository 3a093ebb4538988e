/*
 * Holds five request for quote report types as shared instances on consecutive codes '0' to '4',
 * in declaration order from OK to PROPOSED_PRICE_TIMEOUT. Each accessor returns the same static
 * object on every call, and the private constructor keeps outside code from creating new values.
 */
package com.ixvalio.messages.fields;

/**
 * Type of a request for quote report.
 */
public final class RFQExecType extends AbstractCharEnumField {

	private static final RFQExecType OK = new RFQExecType('0', "OK");
	private static final RFQExecType KO = new RFQExecType('1', "KO");
	private static final RFQExecType QUOTER_DISCARD = new RFQExecType('2', "QUOTER_DISCARD");
	private static final RFQExecType EXPIRED = new RFQExecType('3', "EXPIRED");
	private static final RFQExecType PROPOSED_PRICE_TIMEOUT = new RFQExecType('4', "PROPOSED_PRICE_TIMEOUT");

	private RFQExecType(char value, String name) {
		super(value, name);
	}

	public static RFQExecType OK() {
		return OK;
	}

	public static RFQExecType KO() {
		return KO;
	}

	public static RFQExecType QUOTER_DISCARD() {
		return QUOTER_DISCARD;
	}

	public static RFQExecType EXPIRED() {
		return EXPIRED;
	}

	public static RFQExecType PROPOSED_PRICE_TIMEOUT() {
		return PROPOSED_PRICE_TIMEOUT;
	}
}
