/*
 * Answers a negotiation state change with a cnsReqID and a ChangeNegotiationStateStatus, both
 * optional; the identifier has the same name and type as the one in ChangeNegotiationStateRequest.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ChangeNegotiationStateStatus;

/**
 * The answer to a negotiation state change.
 */
public class ChangeNegotiationStateReport extends AbstractMessage {

	public static final short CODEC_TYPE = 1003;

	private String cnsReqID;
	private ChangeNegotiationStateStatus status;

	public short getCodecType() {
		return CODEC_TYPE;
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

	public ChangeNegotiationStateStatus getStatus() {
		return status;
	}

	public void setStatus(ChangeNegotiationStateStatus value) {
		status = value;
	}

	public boolean isSetStatus() {
		return status != null;
	}

	@Override
	public ChangeNegotiationStateReport clone() {
		// Only narrows the return type; both fields are whatever the parent clone gives.
		ChangeNegotiationStateReport copy = (ChangeNegotiationStateReport) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (cnsReqID != null) {
			sb.append(", cnsReqID=").append(cnsReqID);
		}
		if (status != null) {
			sb.append(", status=").append(status);
		}
		// Unset fields are skipped; with both set to C and S the result is
		// "ChangeNegotiationStateReport{cnsReqID=C, status=S}", and with neither it is
		// "ChangeNegotiationStateReport{}".
		return "ChangeNegotiationStateReport{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
