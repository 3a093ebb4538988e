/*
 * Carries the fields shared by quoter requests about one request for quote: the instrument
 * definition, two request identifiers and the client, each optional and reported as set when not
 * null. A subclass builds its toString by calling appendFields on a fresh StringBuilder and then
 * stripping the leading separator, as AcceptQuoteRequest does.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.UserID;

/**
 * Common part of the requests a quoter sends about one request for quote.
 */
public abstract class AbstractQuoterRequest extends AbstractMessage {

	private SecurityDefinition securityDefinition;
	private RFQID rfqid;
	private ClientRFQID clientRFQID;
	private UserID client;

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition value) {
		securityDefinition = value;
	}

	public boolean isSetSecurityDefinition() {
		return securityDefinition != null;
	}

	public RFQID getRFQID() {
		return rfqid;
	}

	public void setRFQID(RFQID value) {
		rfqid = value;
	}

	public boolean isSetRFQID() {
		return rfqid != null;
	}

	public ClientRFQID getClientRFQID() {
		return clientRFQID;
	}

	public void setClientRFQID(ClientRFQID value) {
		clientRFQID = value;
	}

	public boolean isSetClientRFQID() {
		return clientRFQID != null;
	}

	public UserID getClient() {
		return client;
	}

	public void setClient(UserID value) {
		client = value;
	}

	public boolean isSetClient() {
		return client != null;
	}

	@Override
	public AbstractQuoterRequest clone() {
		// Only narrows the return type; no field here is copied further, so what the copy shares
		// depends on the parent clone.
		AbstractQuoterRequest copy = (AbstractQuoterRequest) super.clone();
		return copy;
	}

	/**
	 * Appends ", name=value" for each non-null field in a fixed order and nothing for null ones,
	 * so the caller must drop the first two characters when the builder is not empty.
	 */
	protected void appendFields(StringBuilder sb) {
		if (securityDefinition != null) {
			sb.append(", securityDefinition=").append(securityDefinition);
		}
		if (rfqid != null) {
			sb.append(", rfqid=").append(rfqid);
		}
		if (clientRFQID != null) {
			sb.append(", clientRFQID=").append(clientRFQID);
		}
		if (client != null) {
			sb.append(", client=").append(client);
		}
	}
}
