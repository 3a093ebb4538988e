/*
 * Reports the outcome of a trade acknowledgement: the acknowledgement identifier and status,
 * explanatory text, the trade and client order IDs, and a parent identifier typed as NegoID. All
 * six fields are plain nullable references without isSet helpers, so presence is checked with null
 * tests.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.TradeAcknowledgementStatus;
import com.ixvalio.messages.fields.TradeID;

/**
 * The answer to a trade acknowledgement.
 */
public class TradeAcknowledgementReport extends AbstractMessage {

	public static final short CODEC_TYPE = 364;

	private String tradeAckID;
	private TradeAcknowledgementStatus tradeAcknowledgementStatus;
	private String text;
	private TradeID tradeID;
	private ClientOrderID clOrdID;
	private NegoID orchestrationParentID;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getTradeAckID() {
		return tradeAckID;
	}

	public void setTradeAckID(String value) {
		tradeAckID = value;
	}

	public TradeAcknowledgementStatus getTradeAcknowledgementStatus() {
		return tradeAcknowledgementStatus;
	}

	public void setTradeAcknowledgementStatus(TradeAcknowledgementStatus value) {
		tradeAcknowledgementStatus = value;
	}

	public String getText() {
		return text;
	}

	public void setText(String value) {
		text = value;
	}

	public TradeID getTradeID() {
		return tradeID;
	}

	public void setTradeID(TradeID value) {
		tradeID = value;
	}

	public ClientOrderID getClOrdID() {
		return clOrdID;
	}

	public void setClOrdID(ClientOrderID value) {
		clOrdID = value;
	}

	public NegoID getOrchestrationParentID() {
		return orchestrationParentID;
	}

	public void setOrchestrationParentID(NegoID value) {
		orchestrationParentID = value;
	}

	@Override
	public TradeAcknowledgementReport clone() {
		// No extra copying beyond AbstractMessage.clone.
		return (TradeAcknowledgementReport) super.clone();
	}

	@Override
	public String toString() {
		// Text is appended raw, like the other fields. With status S and text T set, the output is
		// TradeAcknowledgementReport{tradeAcknowledgementStatus=S, text=T}. An empty text still
		// counts as set and prints text= with nothing after it.
		StringBuilder sb = new StringBuilder("TradeAcknowledgementReport{");
		if (tradeAckID != null) {
			sb.append("tradeAckID=").append(tradeAckID).append(", ");
		}
		if (tradeAcknowledgementStatus != null) {
			sb.append("tradeAcknowledgementStatus=").append(tradeAcknowledgementStatus).append(", ");
		}
		if (text != null) {
			sb.append("text=").append(text).append(", ");
		}
		if (tradeID != null) {
			sb.append("tradeID=").append(tradeID).append(", ");
		}
		if (clOrdID != null) {
			sb.append("clOrdID=").append(clOrdID).append(", ");
		}
		if (orchestrationParentID != null) {
			sb.append("orchestrationParentID=").append(orchestrationParentID).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
