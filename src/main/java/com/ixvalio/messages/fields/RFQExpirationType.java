/*
 * Holds two expiration targets as shared instances, RFQ on code '0' and PROPOSED_PRICE on '1'. The
 * accessors return the same objects, and no others can be built outside the class.
 */
package com.ixvalio.messages.fields;

/**
 * What expires on a request for quote.
 */
public final class RFQExpirationType extends AbstractCharEnumField {

	private static final RFQExpirationType RFQ = new RFQExpirationType('0', "RFQ");
	private static final RFQExpirationType PROPOSED_PRICE = new RFQExpirationType('1', "PROPOSED_PRICE");

	private RFQExpirationType(char value, String name) {
		super(value, name);
	}

	public static RFQExpirationType RFQ() {
		return RFQ;
	}

	public static RFQExpirationType PROPOSED_PRICE() {
		return PROPOSED_PRICE;
	}
}
