/*
 * Only one matching algorithm, ALLOCATION with code '1', is defined; it is a shared singleton.
 */
package com.ixvalio.messages.fields;

/**
 * Matching algorithm of a book.
 */
public final class MatchingAlgo extends AbstractCharEnumField {

	private static final MatchingAlgo ALLOCATION = new MatchingAlgo('1', "ALLOCATION");

	private MatchingAlgo(char value, String name) {
		super(value, name);
	}

	public static MatchingAlgo ALLOCATION() {
		return ALLOCATION;
	}
}
