/*
 * Wraps a non-null string; each factory call makes a new instance, so compare with equals.
 */
package com.ixvalio.messages.fields;

/**
 * Identifier of a chat conversation.
 */
public final class ConversationID extends AbstractStringField {

	private ConversationID(String value) {
		super(value);
	}

	public static ConversationID createConversationID(String value) {
		return new ConversationID(value);
	}
}
