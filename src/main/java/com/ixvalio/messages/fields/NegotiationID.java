/*
 * Wraps a non-null string as a negotiation identifier. Each factory call makes a new instance, so
 * compare with equals.
 */
package com.ixvalio.messages.fields;

/**
 * Identifier of a negotiation.
 */
public final class NegotiationID extends AbstractStringField {

	private NegotiationID(String value) {
		super(value);
	}

	public static NegotiationID createNegotiationID(String value) {
		return new NegotiationID(value);
	}
}
