/*
 * Holds one trading session's ID, its local trading status and the user acting as its execution
 * authority. It extends AbstractStructure rather than AbstractMessage and is used as an element of
 * the session list in TradingSessionList. All three fields are plain nullable references.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.LocalTradingStatus;
import com.ixvalio.messages.fields.TradingSessionID;
import com.ixvalio.messages.fields.UserID;

/**
 * A trading session and its local trading status.
 */
public class TradingSession extends AbstractStructure {

	public static final short CODEC_TYPE = 1217;

	private TradingSessionID tradingSessionID;
	private LocalTradingStatus localTradingStatus;
	private UserID execAuthority;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public TradingSessionID getTradingSessionID() {
		return tradingSessionID;
	}

	public void setTradingSessionID(TradingSessionID value) {
		tradingSessionID = value;
	}

	public LocalTradingStatus getLocalTradingStatus() {
		return localTradingStatus;
	}

	public void setLocalTradingStatus(LocalTradingStatus value) {
		localTradingStatus = value;
	}

	public UserID getExecAuthority() {
		return execAuthority;
	}

	public void setExecAuthority(UserID value) {
		execAuthority = value;
	}

	@Override
	public TradingSession clone() {
		// All three fields are references, so whatever super.clone() does with them applies
		// unchanged.
		return (TradingSession) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TradingSession{");
		if (tradingSessionID != null) {
			sb.append("tradingSessionID=").append(tradingSessionID).append(", ");
		}
		if (localTradingStatus != null) {
			sb.append("localTradingStatus=").append(localTradingStatus).append(", ");
		}
		if (execAuthority != null) {
			sb.append("execAuthority=").append(execAuthority).append(", ");
		}
		// Drops the last ", ": with only tradingSessionID set, "TradingSession{tradingSessionID=S,
		// " becomes "TradingSession{tradingSessionID=S" and then gets its closing brace.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
