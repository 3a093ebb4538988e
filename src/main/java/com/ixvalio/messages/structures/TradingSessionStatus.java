/*
 * Reports a new local trading status for one trading session, named by its TradingSessionID. Only
 * the status has an isSet check, which is the same test as comparing its getter to null.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.LocalTradingStatus;
import com.ixvalio.messages.fields.TradingSessionID;

/**
 * A change of the local trading status of a trading session.
 */
public class TradingSessionStatus extends AbstractMessage {

	public static final short CODEC_TYPE = 381;

	private TradingSessionID tradingSessionID;
	/**
	 * May stay null; isSetLocalTradingStatus reports whether a non-null value was set.
	 */
	private LocalTradingStatus localTradingStatus;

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

	public boolean isSetLocalTradingStatus() {
		return localTradingStatus != null;
	}

	@Override
	public TradingSessionStatus clone() {
		return (TradingSessionStatus) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TradingSessionStatus{");
		if (tradingSessionID != null) {
			sb.append("tradingSessionID=").append(tradingSessionID).append(", ");
		}
		if (localTradingStatus != null) {
			sb.append("localTradingStatus=").append(localTradingStatus).append(", ");
		}
		// With both fields null the builder ends in '{', no trim happens and the output is
		// "TradingSessionStatus{}".
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
