/*
 * Lists four chat notification kinds as char-coded singletons '0' to '3'. Unlike ChatActionType,
 * the wire value is a character, so JOIN here is '1' while ChatActionType JOIN is 2, and values of
 * the two types are never equal.
 */
package com.ixvalio.messages.fields;

/**
 * Kind of a chat notification.
 */
public final class ChatNotificationType extends AbstractCharEnumField {

	private static final ChatNotificationType INVITATION = new ChatNotificationType('0', "INVITATION");
	private static final ChatNotificationType JOIN = new ChatNotificationType('1', "JOIN");
	private static final ChatNotificationType EXIT = new ChatNotificationType('2', "EXIT");
	private static final ChatNotificationType TEXT = new ChatNotificationType('3', "TEXT");

	private ChatNotificationType(char value, String name) {
		super(value, name);
	}

	public static ChatNotificationType INVITATION() {
		return INVITATION;
	}

	public static ChatNotificationType JOIN() {
		return JOIN;
	}

	public static ChatNotificationType EXIT() {
		return EXIT;
	}

	public static ChatNotificationType TEXT() {
		return TEXT;
	}
}
