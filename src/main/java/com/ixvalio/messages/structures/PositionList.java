/*
 * Holds one packet of a position list answer: the request id, a query status, a reason, a
 * last-packet flag and the positions. The position list is never null, since setPositions turns
 * null into an empty list and clone gives the copy a list of its own.
 */
package com.ixvalio.messages.structures;

import java.util.ArrayList;
import java.util.List;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QueryStatus;

/**
 * One packet of the answer to a position list request.
 */
public class PositionList extends AbstractMessage {

	public static final short CODEC_TYPE = 1202;

	private String plReqID;
	private QueryStatus status;
	private String reason;
	/**
	 * Boxed so that toString can tell an unset flag from false; getLastPacket still reads unset as
	 * false.
	 */
	private Boolean lastPacket;
	private List<Position> positions = new ArrayList<Position>();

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

	public List<Position> getPositions() {
		return positions;
	}

	public void setPositions(List<Position> value) {
		// Copies the argument, so the caller's later edits to its own list don't reach this
		// packet; getPositions, by contrast, hands out the live list.
		positions = value == null ? new ArrayList<Position>() : new ArrayList<Position>(value);
	}

	@Override
	public PositionList clone() {
		PositionList copy = (PositionList) super.clone();
		copy.positions = new ArrayList<Position>(positions);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("PositionList{");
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
		if (!positions.isEmpty()) {
			sb.append("positions=").append(positions).append(", ");
		}
		// Each printed field ends in ", ", so this cuts the last two characters; with only plReqID
		// R1 set the result is PositionList{plReqID=R1}.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
