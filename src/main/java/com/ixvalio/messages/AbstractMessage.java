package com.ixvalio.messages;

import com.ixvalio.messages.structures.MessageRouting;

/**
 * Default implementation of a message: a structure with its routing, which starts empty so that
 * senders can fill it.
 */
public abstract class AbstractMessage extends AbstractStructure implements Message {

	/**
	 * Starts empty so senders can fill it in place. setMessageRouting(null) makes
	 * isSetMessageRouting false.
	 */
	private MessageRouting messageRouting = new MessageRouting();

	public MessageRouting getMessageRouting() {
		return messageRouting;
	}

	public void setMessageRouting(MessageRouting value) {
		messageRouting = value;
	}

	public boolean isSetMessageRouting() {
		return messageRouting != null;
	}

	@Override
	public AbstractMessage clone() {
		// super.clone already gives the copy its own custom fields map. The routing is cloned too,
		// so changing the copy's routing leaves this message's alone.
		AbstractMessage copy = (AbstractMessage) super.clone();
		// A null routing stays null in the copy.
		if (messageRouting != null) {
			copy.messageRouting = messageRouting.clone();
		}
		return copy;
	}
}
