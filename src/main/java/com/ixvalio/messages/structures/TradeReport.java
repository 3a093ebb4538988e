/*
 * Wraps one Trade with a report status and a trade status, each set and read through plain
 * accessors with no checks, so any of them may be null. clone casts super.clone() and toString
 * omits null fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.TradeReportStatus;
import com.ixvalio.messages.fields.TradeStatus;

/**
 * Tells the parties of a trade about a change of the trade.
 */
public class TradeReport extends AbstractMessage {

	public static final short CODEC_TYPE = 1215;

	/**
	 * The report keeps the Trade reference itself, so changes made to that Trade object show
	 * through this report.
	 */
	private Trade trade;
	private TradeReportStatus tradeReportStatus;
	private TradeStatus tradeStatus;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public Trade getTrade() {
		return trade;
	}

	public void setTrade(Trade value) {
		trade = value;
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

	@Override
	public TradeReport clone() {
		return (TradeReport) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TradeReport{");
		if (trade != null) {
			sb.append("trade=").append(trade).append(", ");
		}
		if (tradeReportStatus != null) {
			sb.append("tradeReportStatus=").append(tradeReportStatus).append(", ");
		}
		if (tradeStatus != null) {
			sb.append("tradeStatus=").append(tradeStatus).append(", ");
		}
		// A trailing space can only come from an appended ", ", so two characters are cut; with
		// all three fields null the output is "TradeReport{}".
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
