/*
 * Lists five chat actions as integer-coded singletons, 0 to 4, each with a static accessor.
 * getValue and toString give the integer, so CHAT prints as "4".
 */
package com.ixvalio.messages.fields;

/**
 * Action a chat message asks for.
 */
public final class ChatActionType extends AbstractIntEnumField {

	/**
	 * Deserialization maps a copy back to these fields by its code, so a new action needs a code
	 * not yet used.
	 */
	private static final ChatActionType START = new ChatActionType(0, "START");
	private static final ChatActionType INVITE = new ChatActionType(1, "INVITE");
	private static final ChatActionType JOIN = new ChatActionType(2, "JOIN");
	private static final ChatActionType LEAVE = new ChatActionType(3, "LEAVE");
	private static final ChatActionType CHAT = new ChatActionType(4, "CHAT");

	private ChatActionType(int value, String name) {
		super(value, name);
	}

	public static ChatActionType START() {
		return START;
	}

	public static ChatActionType INVITE() {
		return INVITE;
	}

	public static ChatActionType JOIN() {
		return JOIN;
	}

	public static ChatActionType LEAVE() {
		return LEAVE;
	}

	public static ChatActionType CHAT() {
		return CHAT;
	}
}
