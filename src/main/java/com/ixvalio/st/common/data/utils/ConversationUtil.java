package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.structures.Conversation;

/**
 * Helpers on {@link Conversation} structures.
 */
public final class ConversationUtil {

	private ConversationUtil() {
	}

	/** A detached copy of the conversation as its default bean, nested structures included. */
	public static Conversation toConversationBean(Conversation value) {
		return BeanCopier.toBean(Conversation.class, value, true);
	}

	public static String toConversationBeanString(Conversation value) {
		// Null gives the text "null"; anything else prints the bean copy, so the bean's toString
		// sets the format.
		return value == null ? "null" : String.valueOf(toConversationBean(value));
	}
}
