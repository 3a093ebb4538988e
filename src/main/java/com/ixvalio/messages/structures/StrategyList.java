/*
 * Carries one packet of a reply listing strategies: the list request ID, a query status, an
 * optional reason, a last-packet flag and the Strategy entries. The entry list starts empty and
 * the setter replaces null with a new empty list, so clone and toString use it without a null
 * check.
 */
package com.ixvalio.messages.structures;

import java.util.ArrayList;
import java.util.List;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QueryStatus;

/**
 * One packet of the answer to a strategy list request.
 */
public class StrategyList extends AbstractMessage {

	public static final short CODEC_TYPE = 1211;

	private String strLReqID;
	private QueryStatus status;
	private String reason;
	private Boolean lastPacket;
	/**
	 * Held as the Strategy interface, so entries of any implementation can be mixed. toString
	 * prints each entry through its own toString.
	 */
	private List<Strategy> strategies = new ArrayList<Strategy>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getStrLReqID() {
		return strLReqID;
	}

	public void setStrLReqID(String value) {
		strLReqID = value;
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

	public List<Strategy> getStrategies() {
		return strategies;
	}

	public void setStrategies(List<Strategy> value) {
		strategies = value == null ? new ArrayList<Strategy>() : new ArrayList<Strategy>(value);
	}

	@Override
	public StrategyList clone() {
		StrategyList copy = (StrategyList) super.clone();
		// The clone gets its own list of the same Strategy objects. The entries themselves are not
		// cloned.
		copy.strategies = new ArrayList<Strategy>(strategies);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("StrategyList{");
		if (strLReqID != null) {
			sb.append("strLReqID=").append(strLReqID).append(", ");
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
		if (!strategies.isEmpty()) {
			sb.append("strategies=").append(strategies).append(", ");
		}
		// Trims the last field's ", ". With nothing set the result is "StrategyList{}".
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
