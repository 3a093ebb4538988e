/*
 * Carries a quoter's trade on the proposed price of a request for quote: the security definition,
 * an RFQID and a ClientRFQID, the client and the side. It implements QuoterMessage, so code typed
 * against that interface can take it. Only the security definition has an isSet check; every other
 * field reads as plain null when absent. toString prints the non-null fields in declaration order.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.UserID;

/**
 * A quoter trades on the proposed price of a request for quote.
 */
public class TradeQuoteRequest extends AbstractMessage implements QuoterMessage {

	public static final short CODEC_TYPE = 81;

	private SecurityDefinition securityDefinition;
	private RFQID rfqID;
	private ClientRFQID clientRFQID;
	private UserID client;
	private Side side;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition value) {
		securityDefinition = value;
	}

	/**
	 * Same test as getSecurityDefinition() != null.
	 */
	public boolean isSetSecurityDefinition() {
		return securityDefinition != null;
	}

	public RFQID getRFQID() {
		return rfqID;
	}

	public void setRFQID(RFQID value) {
		rfqID = value;
	}

	public ClientRFQID getClientRFQID() {
		return clientRFQID;
	}

	public void setClientRFQID(ClientRFQID value) {
		clientRFQID = value;
	}

	public UserID getClient() {
		return client;
	}

	public void setClient(UserID value) {
		client = value;
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side value) {
		side = value;
	}

	@Override
	public TradeQuoteRequest clone() {
		// No collection fields here, so the copy is just super.clone() cast to this class.
		return (TradeQuoteRequest) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TradeQuoteRequest{");
		if (securityDefinition != null) {
			sb.append("securityDefinition=").append(securityDefinition).append(", ");
		}
		if (rfqID != null) {
			sb.append("rfqID=").append(rfqID).append(", ");
		}
		if (clientRFQID != null) {
			sb.append("clientRFQID=").append(clientRFQID).append(", ");
		}
		if (client != null) {
			sb.append("client=").append(client).append(", ");
		}
		if (side != null) {
			sb.append("side=").append(side).append(", ");
		}
		// Removes the trailing ", " left by the last field written, so "TradeQuoteRequest{rfqID=R,
		// " becomes "TradeQuoteRequest{rfqID=R" before the closing brace.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
