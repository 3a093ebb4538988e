/*
 * Collects the answer's data: the request ID being answered, report and trade statuses, an
 * optional reason and the affected trades. Trades can be replaced as a whole with setTrades, which
 * copies the list, or appended one at a time with addTrade, which writes into the current list.
 * The list is never null, so clone and toString use it directly.
 */
package com.ixvalio.messages.structures;

import java.util.ArrayList;
import java.util.List;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.TradeReportStatus;
import com.ixvalio.messages.fields.TradeStatus;

/**
 * The answer to a trade create, correct or cancel request.
 */
public class TradeRequestResponse extends AbstractMessage {

	public static final short CODEC_TYPE = 1216;

	private String tradeReqID;
	private TradeReportStatus tradeReportStatus;
	private TradeStatus tradeStatus;
	private String reason;
	private List<Trade> trades = new ArrayList<Trade>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getTradeReqID() {
		return tradeReqID;
	}

	public void setTradeReqID(String value) {
		tradeReqID = value;
	}

	public TradeReportStatus getTradeReportStatus() {
		return tradeReportStatus;
	}

	public void setTradeReportStatus(TradeReportStatus value) {
		tradeReportStatus = value;
	}

	public TradeStatus getTradeStatus() {
		return tradeStatus;
	}

	public void setTradeStatus(TradeStatus value) {
		tradeStatus = value;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String value) {
		reason = value;
	}

	public List<Trade> getTrades() {
		return trades;
	}

	public void setTrades(List<Trade> value) {
		// Null gives a new empty list rather than a null field, which addTrade and toString rely
		// on.
		trades = value == null ? new ArrayList<Trade>() : new ArrayList<Trade>(value);
	}

	public void addTrade(Trade value) {
		// Appends to the same list getTrades returns; ArrayList accepts null, which toString would
		// print as "null".
		trades.add(value);
	}

	@Override
	public TradeRequestResponse clone() {
		TradeRequestResponse copy = (TradeRequestResponse) super.clone();
		// The copy gets its own list, so addTrade on one does not change the other; the Trade
		// objects stay shared.
		copy.trades = new ArrayList<Trade>(trades);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TradeRequestResponse{");
		if (tradeReqID != null) {
			sb.append("tradeReqID=").append(tradeReqID).append(", ");
		}
		if (tradeReportStatus != null) {
			sb.append("tradeReportStatus=").append(tradeReportStatus).append(", ");
		}
		if (tradeStatus != null) {
			sb.append("tradeStatus=").append(tradeStatus).append(", ");
		}
		if (reason != null) {
			sb.append("reason=").append(reason).append(", ");
		}
		if (!trades.isEmpty()) {
			sb.append("trades=").append(trades).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
