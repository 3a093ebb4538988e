package com.ixvalio.messages.duplicator;

import com.ixvalio.messages.structures.Conversation;

/**
 * Copies the fields of a conversation onto another conversation.
 */
public class ConversationDuplicator<T extends Conversation> {

	/**
	 * This is the shared instance for plain conversations. The constructor is protected so that
	 * subclasses can bind T to their own type and override fillOwner.
	 */
	public static final ConversationDuplicator<Conversation> instance = new ConversationDuplicator<Conversation>();

	protected ConversationDuplicator() {
	}

	/**
	 * Copies the fields of the original onto the copy, then adds its custom fields. With checkIsSet
	 * only the fields set on the original are copied.
	 */
	public void copyFields(Conversation original, T copy, boolean checkIsSet) {
		// The owner goes through an overridable hook before the other fields.
		fillOwner(original, copy, checkIsSet);
		// With checkIsSet false every field is written, nulls included, so the values already on
		// the copy are overwritten.
		if (!checkIsSet || original.getConversationID() != null) {
			copy.setConversationID(original.getConversationID());
		}
		if (!checkIsSet || original.getClientConversationID() != null) {
			copy.setClientConversationID(original.getClientConversationID());
		}
		if (!checkIsSet || original.getDistrib() != null) {
			copy.setDistrib(original.getDistrib());
		}
		if (!checkIsSet || original.getSubject() != null) {
			copy.setSubject(original.getSubject());
		}
		if (!checkIsSet || original.isSetSeqNum()) {
			copy.setSeqNum(original.getSeqNum());
		}
		// Custom fields are added whatever checkIsSet is.
		copy.copyCustomFieldsFrom(original);
	}

	/**
	 * Copies the owner; subclasses may resolve it otherwise.
	 */
	protected void fillOwner(Conversation original, T copy, boolean checkIsSet) {
		if (!checkIsSet || original.getOwner() != null) {
			copy.setOwner(original.getOwner());
		}
	}
}
