/*
 * Carries a list of TradingSession elements together with a request ID, an execution authority, a
 * query status, an optional reason and a last-packet flag. The sessions list is never null: it
 * starts empty, setTradingSessions copies its argument or uses a new empty list, and clone gives
 * the copy a fresh list of the same elements. getTradingSessionCount reads the size of that list,
 * and toString leaves the list out when it is empty.
 */
package com.ixvalio.messages.structures;

import java.util.ArrayList;
import java.util.List;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.UserID;

/**
 * A list of trading sessions: an answer to a request, or sessions sent by their master.
 */
public class TradingSessionList extends AbstractMessage {

	public static final short CODEC_TYPE = 377;

	private String tslReqID;
	private UserID execAuthority;
	private QueryStatus status;
	private String reason;
	/**
	 * Boxed so toString can leave it out when unset; getLastPacket reads null as false and there
	 * is no isSet method.
	 */
	private Boolean lastPacket;
	private List<TradingSession> tradingSessions = new ArrayList<TradingSession>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getTSLReqID() {
		return tslReqID;
	}

	public void setTSLReqID(String value) {
		tslReqID = value;
	}

	public UserID getExecAuthority() {
		return execAuthority;
	}

	public void setExecAuthority(UserID value) {
		execAuthority = value;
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
	 * Returns the live list, so adding to it changes this message and getTradingSessionCount.
	 */
	public List<TradingSession> getTradingSessions() {
		return tradingSessions;
	}

	public void setTradingSessions(List<TradingSession> value) {
		tradingSessions = value == null ? new ArrayList<TradingSession>() : new ArrayList<TradingSession>(value);
	}

	/**
	 * Same as getTradingSessions().size(); 0 for a fresh message.
	 */
	public int getTradingSessionCount() {
		return tradingSessions.size();
	}

	@Override
	public TradingSessionList clone() {
		TradingSessionList copy = (TradingSessionList) super.clone();
		copy.tradingSessions = new ArrayList<TradingSession>(tradingSessions);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TradingSessionList{");
		if (tslReqID != null) {
			sb.append("tslReqID=").append(tslReqID).append(", ");
		}
		if (execAuthority != null) {
			sb.append("execAuthority=").append(execAuthority).append(", ");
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
		if (!tradingSessions.isEmpty()) {
			sb.append("tradingSessions=").append(tradingSessions).append(", ");
		}
		// Removes the final ", "; a message with no field set and an empty list prints
		// "TradingSessionList{}".
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
