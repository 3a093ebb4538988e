/*
 * Implements Conversation with protected fields that subclasses can reach directly. Most fields
 * are plain references with no isSet check; only the sequence number is boxed so that unset
 * differs from zero. toString walks a name and value array and prints only the non-null entries.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.ClientConversationID;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.UserID;

/**
 * Default Conversation implementation holding each field as a plain value.
 */
public class ConversationBean extends AbstractStructure implements Conversation {

	public static final short CODEC_TYPE = 353;

	protected ConversationID conversationID;
	protected ClientConversationID clientConversationID;
	protected Distrib distrib;
	protected String subject;
	protected User owner;
	protected DateField timeStamp;
	/**
	 * Boxed so null means never set; setSeqNum stores an autoboxed value, after which isSetSeqNum
	 * returns true even for 0.
	 */
	protected Integer seqNum;
	protected String message;
	protected UserID sender;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public ConversationID getConversationID() {
		return conversationID;
	}

	public void setConversationID(ConversationID value) {
		conversationID = value;
	}

	public ClientConversationID getClientConversationID() {
		return clientConversationID;
	}

	public void setClientConversationID(ClientConversationID value) {
		clientConversationID = value;
	}

	public Distrib getDistrib() {
		return distrib;
	}

	public void setDistrib(Distrib value) {
		distrib = value;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String value) {
		subject = value;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User value) {
		owner = value;
	}

	public DateField getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(DateField value) {
		timeStamp = value;
	}

	public boolean isSetSeqNum() {
		return seqNum != null;
	}

	public int getSeqNum() {
		// An unset number reads as 0, so callers that must tell it from a real 0 check isSetSeqNum
		// first.
		return seqNum == null ? 0 : seqNum;
	}

	public void setSeqNum(int value) {
		seqNum = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		message = value;
	}

	public UserID getSender() {
		return sender;
	}

	public void setSender(UserID value) {
		sender = value;
	}

	@Override
	public ConversationBean clone() {
		return (ConversationBean) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ConversationBean{");
		int start = sb.length();
		// Alternating name and value pairs read two at a time below; the order here, not the field
		// declaration order, fixes the printed order.
		Object[] fields = { "conversationID", conversationID, "clientConversationID", clientConversationID, "subject", subject,
				"owner", owner, "distrib", distrib, "seqNum", seqNum, "sender", sender, "message", message, "timeStamp", timeStamp };
		for (int i = 0; i < fields.length; i += 2) {
			if (fields[i + 1] != null) {
				// The separator is added only once something follows the opening brace; with
				// subject "A" and seqNum 3 set the result is "ConversationBean{subject=A,
				// seqNum=3}".
				sb.append(sb.length() > start ? ", " : "").append(fields[i]).append('=').append(fields[i + 1]);
			}
		}
		return sb.append('}').toString();
	}
}
