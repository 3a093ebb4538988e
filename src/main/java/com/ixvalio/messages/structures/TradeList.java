/*
 * Holds one packet of a reply listing trades: the request ID it answers, a query status, an
 * optional reason, a last-packet flag and this packet's trades. The trades list starts empty and
 * setTrades turns null into a new empty list, so the list is never null and toString can test it
 * without a null check. clone gives the copy its own list holding the same Trade objects.
 */
package com.ixvalio.messages.structures;

import java.util.ArrayList;
import java.util.List;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QueryStatus;

/**
 * One packet of the answer to a trade list request.
 */
public class TradeList extends AbstractMessage {

	public static final short CODEC_TYPE = 1214;

	private String tlReqID;
	private QueryStatus status;
	private String reason;
	private Boolean lastPacket;
	private List<Trade> trades = new ArrayList<Trade>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getTLReqID() {
		return tlReqID;
	}

	public void setTLReqID(String value) {
		tlReqID = value;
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

	/**
	 * Returns false both when the flag is false and when it was never set.
	 */
	public boolean getLastPacket() {
		return lastPacket != null && lastPacket;
	}

	public void setLastPacket(boolean value) {
		lastPacket = value;
	}

	public List<Trade> getTrades() {
		return trades;
	}

	/**
	 * Copies the argument, so later changes to the caller's list do not reach this message.
	 */
	public void setTrades(List<Trade> value) {
		trades = value == null ? new ArrayList<Trade>() : new ArrayList<Trade>(value);
	}

	@Override
	public TradeList clone() {
		TradeList copy = (TradeList) super.clone();
		copy.trades = new ArrayList<Trade>(trades);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TradeList{");
		if (tlReqID != null) {
			sb.append("tlReqID=").append(tlReqID).append(", ");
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
		if (!trades.isEmpty()) {
			sb.append("trades=").append(trades).append(", ");
		}
		// Each entry ends in ", ", so a trailing space means the last separator is cut:
		// "TradeList{status=X, " ends as "TradeList{status=X}".
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
