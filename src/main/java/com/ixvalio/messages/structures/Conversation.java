/*
 * Declares the accessors of a conversation structure, so callers can read and write conversation
 * fields without depending on one implementation. The time stamp, message and sender can only be
 * written through this interface, and the sequence number pairs an int getter with isSetSeqNum so
 * an unset value can be told from zero.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ClientConversationID;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.UserID;

/**
 * A chat conversation between users.
 */
public interface Conversation extends StructureInterface {

	ConversationID getConversationID();

	void setConversationID(ConversationID value);

	ClientConversationID getClientConversationID();

	void setClientConversationID(ClientConversationID value);

	Distrib getDistrib();

	void setDistrib(Distrib value);

	String getSubject();

	void setSubject(String value);

	User getOwner();

	void setOwner(User value);

	void setTimeStamp(DateField value);

	boolean isSetSeqNum();

	int getSeqNum();

	void setSeqNum(int value);

	void setMessage(String value);

	void setSender(UserID value);

	/**
	 * Narrows the return type of clone so callers get a Conversation without a cast.
	 */
	Conversation clone();
}
