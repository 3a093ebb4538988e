/*
 * Submits a Trade for booking together with a request identifier. The setter stores the given
 * Trade reference, so later changes to that object are visible through this message.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * A request to book a trade made outside the engine.
 */
public class TradeCreateRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 252;

	private String tradeReqID;
	private Trade trade;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getTradeReqID() {
		return tradeReqID;
	}

	public void setTradeReqID(String value) {
		tradeReqID = value;
	}

	public Trade getTrade() {
		return trade;
	}

	public void setTrade(Trade value) {
		trade = value;
	}

	@Override
	public TradeCreateRequest clone() {
		return (TradeCreateRequest) super.clone();
	}

	@Override
	public String toString() {
		// Writes name=value pairs and trims the trailing ", ", so a request with only tradeReqID R
		// prints TradeCreateRequest{tradeReqID=R}.
		StringBuilder sb = new StringBuilder("TradeCreateRequest{");
		if (tradeReqID != null) {
			sb.append("tradeReqID=").append(tradeReqID).append(", ");
		}
		if (trade != null) {
			sb.append("trade=").append(trade).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
