/*
 * Defines the two results of a negotiation state change as shared singletons coded '0' and '1',
 * reached only through the static accessors because the constructor is private.
 */
package com.ixvalio.messages.fields;

/**
 * Result of a change of negotiation state.
 */
public final class ChangeNegotiationStateStatus extends AbstractCharEnumField {

	private static final ChangeNegotiationStateStatus OK = new ChangeNegotiationStateStatus('0', "OK");
	private static final ChangeNegotiationStateStatus KO = new ChangeNegotiationStateStatus('1', "KO");

	private ChangeNegotiationStateStatus(char value, String name) {
		super(value, name);
	}

	public static ChangeNegotiationStateStatus OK() {
		return OK;
	}

	public static ChangeNegotiationStateStatus KO() {
		return KO;
	}
}
