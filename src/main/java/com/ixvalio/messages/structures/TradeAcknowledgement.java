/*
 * Answers a trade awaiting acknowledgement with a confirmation status. It names the trade, the
 * order, and the current and original client order IDs, and can carry a quantity and a free-text
 * reason. It also holds the instrument definition and implements SecurityMessage. Only
 * securityDefinition and quantity have isSet checks; the other fields are tested against null
 * directly, as toString does.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.TradeConfirmationStatus;
import com.ixvalio.messages.fields.TradeID;

/**
 * The confirmation or refusal of a trade awaiting acknowledgement.
 */
public class TradeAcknowledgement extends AbstractMessage implements SecurityMessage {

	public static final short CODEC_TYPE = 63;

	private SecurityDefinition securityDefinition;
	private String tradeAckID;
	private TradeID tradeID;
	private OrderID orderID;
	private ClientOrderID clOrdID;
	private ClientOrderID origClOrdID;
	private TradeConfirmationStatus tradeConfirmationStatus;
	private Quantity quantity;
	private String reason;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition value) {
		securityDefinition = value;
	}

	/**
	 * Presence test only: true once a non-null definition is stored, and false again after
	 * setSecurityDefinition(null).
	 */
	public boolean isSetSecurityDefinition() {
		return securityDefinition != null;
	}

	public String getTradeAckID() {
		return tradeAckID;
	}

	public void setTradeAckID(String value) {
		tradeAckID = value;
	}

	public TradeID getTradeID() {
		return tradeID;
	}

	public void setTradeID(TradeID value) {
		tradeID = value;
	}

	public OrderID getOrderID() {
		return orderID;
	}

	public void setOrderID(OrderID value) {
		orderID = value;
	}

	public ClientOrderID getClOrdID() {
		return clOrdID;
	}

	public void setClOrdID(ClientOrderID value) {
		clOrdID = value;
	}

	public ClientOrderID getOrigClOrdID() {
		return origClOrdID;
	}

	public void setOrigClOrdID(ClientOrderID value) {
		origClOrdID = value;
	}

	public TradeConfirmationStatus getTradeConfirmationStatus() {
		return tradeConfirmationStatus;
	}

	public void setTradeConfirmationStatus(TradeConfirmationStatus value) {
		tradeConfirmationStatus = value;
	}

	public Quantity getQuantity() {
		return quantity;
	}

	public void setQuantity(Quantity value) {
		quantity = value;
	}

	/**
	 * The same presence test for quantity, which lets callers tell an acknowledgement that carries
	 * a quantity from one that does not.
	 */
	public boolean isSetQuantity() {
		return quantity != null;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String value) {
		reason = value;
	}

	/**
	 * Adds no copying beyond AbstractMessage.clone, so nothing here duplicates the nested
	 * SecurityDefinition.
	 */
	@Override
	public TradeAcknowledgement clone() {
		return (TradeAcknowledgement) super.clone();
	}

	@Override
	public String toString() {
		// Fields print in declaration order. The reason string is appended as-is, without quotes,
		// so a reason containing ", " reads like extra fields. Example: tradeAckID A and reason R
		// give TradeAcknowledgement{tradeAckID=A, reason=R}.
		StringBuilder sb = new StringBuilder("TradeAcknowledgement{");
		if (securityDefinition != null) {
			sb.append("securityDefinition=").append(securityDefinition).append(", ");
		}
		if (tradeAckID != null) {
			sb.append("tradeAckID=").append(tradeAckID).append(", ");
		}
		if (tradeID != null) {
			sb.append("tradeID=").append(tradeID).append(", ");
		}
		if (orderID != null) {
			sb.append("orderID=").append(orderID).append(", ");
		}
		if (clOrdID != null) {
			sb.append("clOrdID=").append(clOrdID).append(", ");
		}
		if (origClOrdID != null) {
			sb.append("origClOrdID=").append(origClOrdID).append(", ");
		}
		if (tradeConfirmationStatus != null) {
			sb.append("tradeConfirmationStatus=").append(tradeConfirmationStatus).append(", ");
		}
		if (quantity != null) {
			sb.append("quantity=").append(quantity).append(", ");
		}
		if (reason != null) {
			sb.append("reason=").append(reason).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
