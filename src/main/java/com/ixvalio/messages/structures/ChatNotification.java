/*
 * Holds the fields of a chat notification as nullable references, each with a getter, a setter and
 * an isSet check that is a plain null test. getCodecType returns the fixed CODEC_TYPE, clone adds
 * no copying of its own to the superclass clone, and toString lists only the non-null fields in
 * declaration order.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ChatNotificationType;
import com.ixvalio.messages.fields.ClientConversationID;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.DateField;

/**
 * A chat event notified to a participant.
 */
public class ChatNotification extends AbstractMessage {

	public static final short CODEC_TYPE = 1007;

	private ConversationID conversationID;
	private ClientConversationID clientConversationID;
	private String subject;
	private String text;
	private DateField time;
	private ChatNotificationType type;
	/**
	 * Held by reference, so a copy made by clone still points to the same Distrib unless
	 * distrib.clone() is called separately.
	 */
	private Distrib distrib;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public ConversationID getConversationID() {
		return conversationID;
	}

	public void setConversationID(ConversationID value) {
		conversationID = value;
	}

	/**
	 * Setting a field back to null makes its isSet check return false again; the same holds for
	 * every field of this class.
	 */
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

	public DateField getTime() {
		return time;
	}

	public void setTime(DateField value) {
		time = value;
	}

	public boolean isSetTime() {
		return time != null;
	}

	public ChatNotificationType getType() {
		return type;
	}

	public void setType(ChatNotificationType value) {
		type = value;
	}

	public boolean isSetType() {
		return type != null;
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
	public ChatNotification clone() {
		ChatNotification copy = (ChatNotification) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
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
		if (time != null) {
			sb.append(", time=").append(time);
		}
		if (type != null) {
			sb.append(", type=").append(type);
		}
		if (distrib != null) {
			sb.append(", distrib=").append(distrib);
		}
		// Each present field adds ", name=value" and substring(2) drops the first separator; with
		// only subject "Hi" and text "x" set the result is "ChatNotification{subject=Hi, text=x}",
		// and with none set it is "ChatNotification{}".
		return "ChatNotification{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
