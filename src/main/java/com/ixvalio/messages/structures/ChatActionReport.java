/*
 * Reports the outcome of a chat action: it holds the same identifier, type, conversation
 * identifier and subject fields as ChatAction, has no text or distrib, and adds a time, a Status
 * and a reason. All eight fields are optional, null when unset, and tested by isSet methods that
 * only compare with null.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ChatActionType;
import com.ixvalio.messages.fields.ClientConversationID;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.Status;

/**
 * The answer to a chat action.
 */
public class ChatActionReport extends AbstractMessage {

	public static final short CODEC_TYPE = 1006;

	/**
	 * A plain string of the same name as in ChatAction; nothing in this class ties the two
	 * together.
	 */
	private String chatActionID;
	private ChatActionType type;
	private ConversationID conversationID;
	private ClientConversationID clientConversationID;
	private String subject;
	/**
	 * A DateField, the same type AbsoluteDate and CancelQuoteRequest use for their dates.
	 */
	private DateField time;
	/**
	 * getStatus returns null rather than a default when no status was set.
	 */
	private Status status;
	private String reason;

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

	public DateField getTime() {
		return time;
	}

	public void setTime(DateField value) {
		time = value;
	}

	public boolean isSetTime() {
		return time != null;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status value) {
		status = value;
	}

	public boolean isSetStatus() {
		return status != null;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String value) {
		reason = value;
	}

	public boolean isSetReason() {
		return reason != null;
	}

	@Override
	public ChatActionReport clone() {
		// Only narrows the return type; the fields are not copied further here, so what a clone
		// shares depends on the parent clone.
		ChatActionReport copy = (ChatActionReport) super.clone();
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
		if (time != null) {
			sb.append(", time=").append(time);
		}
		if (status != null) {
			sb.append(", status=").append(status);
		}
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		// Each set field adds ", name=value" in declaration order; substring(2) strips the leading
		// separator, so a report with only status S and reason R prints
		// "ChatActionReport{status=S, reason=R}", and one with none prints "ChatActionReport{}".
		return "ChatActionReport{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
