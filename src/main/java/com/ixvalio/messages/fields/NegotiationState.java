/*
 * Builds a state from any char and uses the char itself as its name; each call makes a new
 * instance.
 */
package com.ixvalio.messages.fields;

/**
 * State of a negotiation.
 */
public final class NegotiationState extends AbstractCharEnumField {

	private NegotiationState(char value, String name) {
		super(value, name);
	}

	public static NegotiationState createNegotiationState(char value) {
		return new NegotiationState(value, String.valueOf(value));
	}
}
