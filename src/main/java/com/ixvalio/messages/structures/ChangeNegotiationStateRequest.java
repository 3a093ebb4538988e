/*
 * Asks for the negotiation identified by a NegotiationID on one instrument to take a given
 * NegotiationState, tagged with a cnsReqID string. All four fields are optional; each isSet method
 * only tests for null, so a caller that needs a complete request has to check the fields itself.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.NegotiationID;
import com.ixvalio.messages.fields.NegotiationState;

/**
 * Changes the state of a negotiation on an instrument.
 */
public class ChangeNegotiationStateRequest extends AbstractMessage implements SecurityMessage {

	public static final short CODEC_TYPE = 113;

	private SecurityDefinition securityDefinition;
	/**
	 * A plain string, unlike the typed negotiationID; ChangeNegotiationStateReport carries a field
	 * with the same name and type.
	 */
	private String cnsReqID;
	private NegotiationID negotiationID;
	private NegotiationState negotiationState;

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

	public String getCNSReqID() {
		return cnsReqID;
	}

	public void setCNSReqID(String value) {
		cnsReqID = value;
	}

	public boolean isSetCNSReqID() {
		return cnsReqID != null;
	}

	public NegotiationID getNegotiationID() {
		return negotiationID;
	}

	public void setNegotiationID(NegotiationID value) {
		negotiationID = value;
	}

	public boolean isSetNegotiationID() {
		return negotiationID != null;
	}

	public NegotiationState getNegotiationState() {
		return negotiationState;
	}

	public void setNegotiationState(NegotiationState value) {
		negotiationState = value;
	}

	public boolean isSetNegotiationState() {
		return negotiationState != null;
	}

	@Override
	public ChangeNegotiationStateRequest clone() {
		// Only narrows the return type; any copying of the four fields is done by the parent
		// clone.
		ChangeNegotiationStateRequest copy = (ChangeNegotiationStateRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (securityDefinition != null) {
			sb.append(", securityDefinition=").append(securityDefinition);
		}
		if (cnsReqID != null) {
			sb.append(", cnsReqID=").append(cnsReqID);
		}
		if (negotiationID != null) {
			sb.append(", negotiationID=").append(negotiationID);
		}
		if (negotiationState != null) {
			sb.append(", negotiationState=").append(negotiationState);
		}
		// Each present field adds ", name=value" and substring(2) drops the first separator: with
		// only negotiationState set to S the result is
		// "ChangeNegotiationStateRequest{negotiationState=S}".
		return "ChangeNegotiationStateRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
