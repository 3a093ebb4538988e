/*
 * Describes one chat action: an identifier, a ChatActionType, the conversation it targets by
 * server and client identifiers, an optional subject and text, and a Distrib. Every field is
 * optional and null when unset, and the class checks no combination of the type with the other
 * fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ChatActionType;
import com.ixvalio.messages.fields.ClientConversationID;
import com.ixvalio.messages.fields.ConversationID;

/**
 * A chat action: start, invite, text, leave ...
 */
public class ChatAction extends AbstractMessage {

	public static final short CODEC_TYPE = 91;

	private String chatActionID;
	private ChatActionType type;
	/**
	 * Server and client conversation identifiers are separate types, so one cannot be passed where
	 * the other is expected.
	 */
	private ConversationID conversationID;
	private ClientConversationID clientConversationID;
	private String subject;
	private String text;
	/**
	 * A nested Distrib whose contents are not inspected here; toString prints it through its own
	 * toString.
	 */
	private Distrib distrib;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getChatActionID() {
		return chatActionID;
	}

	public void setChatActionID(String value) {
		chatActionID = value;
	}

	public boolean isSetChatActionID() {
		return chatActionID != null;
	}

	public ChatActionType getType() {
		return type;
	}

	public void setType(ChatActionType value) {
		type = value;
	}

	public boolean isSetType() {
		return type != null;
	}

	public ConversationID getConversationID() {
		return conversationID;
	}

	public void setConversationID(ConversationID value) {
		conversationID = value;
	}

	public boolean isSetConversationID() {
		return conversationID != null;
	}

	public ClientConversationID getClientConversationID() {
		return clientConversationID;
	}

	public void setClientConversationID(ClientConversationID value) {
		clientConversationID = value;
	}

	public boolean isSetClientConversationID() {
		return clientConversationID != null;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String value) {
		subject = value;
	}

	public boolean isSetSubject() {
		return subject != null;
	}

	public String getText() {
		return text;
	}

	public void setText(String value) {
		text = value;
	}

	public boolean isSetText() {
		return text != null;
	}

	public Distrib getDistrib() {
		return distrib;
	}

	public void setDistrib(Distrib value) {
		distrib = value;
	}

	public boolean isSetDistrib() {
		return distrib != null;
	}

	@Override
	public ChatAction clone() {
		// Only narrows the return type; distrib and the other field objects are not copied further
		// here, so what a clone shares depends on the parent clone.
		ChatAction copy = (ChatAction) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (chatActionID != null) {
			sb.append(", chatActionID=").append(chatActionID);
		}
		if (type != null) {
			sb.append(", type=").append(type);
		}
		if (conversationID != null) {
			sb.append(", conversationID=").append(conversationID);
		}
		if (clientConversationID != null) {
			sb.append(", clientConversationID=").append(clientConversationID);
		}
		if (subject != null) {
			sb.append(", subject=").append(subject);
		}
		if (text != null) {
			sb.append(", text=").append(text);
		}
		if (distrib != null) {
			sb.append(", distrib=").append(distrib);
		}
		// Fields print in declaration order when set; with type T and text "hi" only, the result
		// is "ChatAction{type=T, text=hi}". A text holding a comma or brace is printed as is, so
		// this output is for reading, not parsing.
		return "ChatAction{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
