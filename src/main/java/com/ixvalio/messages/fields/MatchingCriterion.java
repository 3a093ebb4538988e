/*
 * Only one matching criterion, YIELD with code '1', is defined and shared as a singleton.
 */
package com.ixvalio.messages.fields;

/**
 * What orders are matched on.
 */
public final class MatchingCriterion extends AbstractCharEnumField {

	private static final MatchingCriterion YIELD = new MatchingCriterion('1', "YIELD");

	private MatchingCriterion(char value, String name) {
		super(value, name);
	}

	public static MatchingCriterion YIELD() {
		return YIELD;
	}
}
