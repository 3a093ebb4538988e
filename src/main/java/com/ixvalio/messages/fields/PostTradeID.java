/*
 * Wraps a post-trade identifier string, and the private constructor leaves the static factory as
 * the only way to build one.
 */
package com.ixvalio.messages.fields;

/**
 * Identifier of a post-trade process.
 */
public final class PostTradeID extends AbstractStringField {

	private PostTradeID(String value) {
		super(value);
	}

	public static PostTradeID createPostTradeID(String value) {
		return new PostTradeID(value);
	}
}
