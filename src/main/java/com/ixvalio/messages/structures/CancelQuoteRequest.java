/*
 * Carries a requester's cancellation of a request for quote: the instrument, the request
 * identifier, a current and an original client identifier, the client, a text, a timestamp and a
 * forceDestroy flag. Every field is optional and its isSet method tests for null; only
 * forceDestroy is boxed and read back through a primitive getter.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.UserID;

/**
 * The requester cancels its request for quote.
 */
public class CancelQuoteRequest extends AbstractMessage implements RequesterMessage {

	public static final short CODEC_TYPE = 75;

	private SecurityDefinition securityDefinition;
	private RFQID rfqid;
	private ClientRFQID clientRFQID;
	/**
	 * Shares its type with clientRFQID, so the compiler will not catch one being set in place of
	 * the other.
	 */
	private ClientRFQID origClientRFQID;
	private UserID client;
	private String text;
	private DateField transactTimeStamp;
	private Boolean forceDestroy;

	public short getCodecType() {
		return CODEC_TYPE;
	}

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

	public ClientRFQID getOrigClientRFQID() {
		return origClientRFQID;
	}

	public void setOrigClientRFQID(ClientRFQID value) {
		origClientRFQID = value;
	}

	public boolean isSetOrigClientRFQID() {
		return origClientRFQID != null;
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

	public String getText() {
		return text;
	}

	public void setText(String value) {
		text = value;
	}

	public boolean isSetText() {
		return text != null;
	}

	public DateField getTransactTimeStamp() {
		return transactTimeStamp;
	}

	public void setTransactTimeStamp(DateField value) {
		transactTimeStamp = value;
	}

	public boolean isSetTransactTimeStamp() {
		return transactTimeStamp != null;
	}

	/**
	 * An unset flag reads as false, the same as setForceDestroy(false); use isSetForceDestroy to
	 * tell them apart.
	 */
	public boolean getForceDestroy() {
		return forceDestroy == null ? false : forceDestroy;
	}

	/**
	 * Takes a primitive, so once set the flag cannot be returned to unset through this class.
	 */
	public void setForceDestroy(boolean value) {
		forceDestroy = value;
	}

	public boolean isSetForceDestroy() {
		return forceDestroy != null;
	}

	@Override
	public CancelQuoteRequest clone() {
		// Only narrows the return type; the fields are not copied further here, so what the copy
		// shares with the original depends on the parent clone.
		CancelQuoteRequest copy = (CancelQuoteRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (securityDefinition != null) {
			sb.append(", securityDefinition=").append(securityDefinition);
		}
		if (rfqid != null) {
			sb.append(", rfqid=").append(rfqid);
		}
		if (clientRFQID != null) {
			sb.append(", clientRFQID=").append(clientRFQID);
		}
		if (origClientRFQID != null) {
			sb.append(", origClientRFQID=").append(origClientRFQID);
		}
		if (client != null) {
			sb.append(", client=").append(client);
		}
		if (text != null) {
			sb.append(", text=").append(text);
		}
		if (transactTimeStamp != null) {
			sb.append(", transactTimeStamp=").append(transactTimeStamp);
		}
		if (forceDestroy != null) {
			sb.append(", forceDestroy=").append(forceDestroy);
		}
		// Fields appear in declaration order, each only when set; an explicit false forceDestroy
		// still prints, so a request with only rfqid R and that flag gives
		// "CancelQuoteRequest{rfqid=R, forceDestroy=false}".
		return "CancelQuoteRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
