package com.ixvalio.messages.structures;

import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.UserID;

/**
 * A request for quote message sent by the requester.
 */
public interface RequesterMessage extends SecurityMessage {

	/**
	 * Adds request for quote and client identifiers to SecurityMessage.
	 */
	RFQID getRFQID();

	ClientRFQID getClientRFQID();

	UserID getClient();
}
