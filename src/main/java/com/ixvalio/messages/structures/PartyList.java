/*
 * Holds one packet of a party list answer as a mutable message: the request identifier it answers,
 * a query status, a reason, a last-packet flag and a list of Party entries. The list is never
 * null. It is created empty, setParties turns null into an empty list, and clone gives the copy a
 * list of its own.
 */
package com.ixvalio.messages.structures;

import java.util.ArrayList;
import java.util.List;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QueryStatus;

/**
 * One packet of the answer to a party list request.
 */
public class PartyList extends AbstractMessage {

	public static final short CODEC_TYPE = 1201;

	private String plReqID;
	private QueryStatus status;
	private String reason;
	/**
	 * Boxed so that unset stays distinct from false. getLastPacket reads unset as false, and
	 * toString prints the flag only once it has been set.
	 */
	private Boolean lastPacket;
	private List<Party> parties = new ArrayList<Party>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getPLReqID() {
		return plReqID;
	}

	public void setPLReqID(String value) {
		plReqID = value;
	}

	public QueryStatus getStatus() {
		return status;
	}

	public void setStatus(QueryStatus value) {
		status = value;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String value) {
		reason = value;
	}

	public boolean getLastPacket() {
		return lastPacket != null && lastPacket;
	}

	public void setLastPacket(boolean value) {
		lastPacket = value;
	}

	/**
	 * Returns the held list itself, so adding to it changes this message.
	 */
	public List<Party> getParties() {
		return parties;
	}

	public void setParties(List<Party> value) {
		// Copies the given entries into a new list, so later changes to the caller's list do not
		// reach this message.
		parties = value == null ? new ArrayList<Party>() : new ArrayList<Party>(value);
	}

	@Override
	public PartyList clone() {
		PartyList copy = (PartyList) super.clone();
		copy.parties = new ArrayList<Party>(parties);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("PartyList{");
		if (plReqID != null) {
			sb.append("plReqID=").append(plReqID).append(", ");
		}
		if (status != null) {
			sb.append("status=").append(status).append(", ");
		}
		if (reason != null) {
			sb.append("reason=").append(reason).append(", ");
		}
		if (lastPacket != null) {
			sb.append("lastPacket=").append(lastPacket).append(", ");
		}
		// An empty party list is left out of the text entirely.
		if (!parties.isEmpty()) {
			sb.append("parties=").append(parties).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
