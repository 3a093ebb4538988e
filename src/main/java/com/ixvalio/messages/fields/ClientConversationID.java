package com.ixvalio.messages.fields;

/**
 * Identifier a client gives to one of its chat conversations.
 */
public final class ClientConversationID extends AbstractStringField {

	private ClientConversationID(String value) {
		super(value);
	}

	/**
	 * Each call makes a new instance; equality is by value, so compare with equals.
	 */
	public static ClientConversationID createClientConversationID(String value) {
		return new ClientConversationID(value);
	}
}
