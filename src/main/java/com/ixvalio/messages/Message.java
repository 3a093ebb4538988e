package com.ixvalio.messages;

import com.ixvalio.messages.structures.MessageRouting;

/**
 * A structure that travels on its own between peers, with its routing.
 */
public interface Message extends StructureInterface {

	MessageRouting getMessageRouting();

	void setMessageRouting(MessageRouting value);

	boolean isSetMessageRouting();

	/**
	 * Covariant return so callers get a Message without a cast.
	 */
	Message clone();
}
