package com.ixvalio.messages.fields;

/**
 * Status of a chat conversation.
 */
public final class ConversationStatus extends AbstractCharEnumField {

	/**
	 * This class declares no values and no factory.
	 */
	private ConversationStatus(char value, String name) {
		super(value, name);
	}
}
