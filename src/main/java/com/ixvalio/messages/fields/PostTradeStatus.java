/*
 * Holds two post-trade states as shared instances, PENDING on code '0' and COMMITTED on '1'. Each
 * accessor returns its static instance, and no other values can be built outside the class.
 */
package com.ixvalio.messages.fields;

/**
 * Status of a post-trade process.
 */
public final class PostTradeStatus extends AbstractCharEnumField {

	private static final PostTradeStatus PENDING = new PostTradeStatus('0', "PENDING");
	private static final PostTradeStatus COMMITTED = new PostTradeStatus('1', "COMMITTED");

	private PostTradeStatus(char value, String name) {
		super(value, name);
	}

	public static PostTradeStatus PENDING() {
		return PENDING;
	}

	public static PostTradeStatus COMMITTED() {
		return COMMITTED;
	}
}
