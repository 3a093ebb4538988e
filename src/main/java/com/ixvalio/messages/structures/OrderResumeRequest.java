/*
 * Holds a request to resume one order as a mutable message: a security definition, the order's
 * OrderID, the current and original client order identifiers, and an owner UserID. Every field
 * begins null and has a getter, a setter and an isSet check that only tests for null. toString
 * prints only the non-null fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.UserID;

/**
 * A request to resume a suspended order.
 */
public class OrderResumeRequest extends AbstractMessage implements SecurityMessage {

	/**
	 * Value handed back by getCodecType for every instance.
	 */
	public static final short CODEC_TYPE = 67;

	private SecurityDefinition securityDefinition;
	private OrderID orderID;
	private ClientOrderID clOrdID;
	/**
	 * Both client order fields share the ClientOrderID type, so a caller must pass each value to
	 * the matching setter; nothing here checks one against the other.
	 */
	private ClientOrderID origClOrdID;
	private UserID ownerID;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition value) {
		securityDefinition = value;
	}

	public boolean isSetSecurityDefinition() {
		return securityDefinition != null;
	}

	public OrderID getOrderID() {
		return orderID;
	}

	public void setOrderID(OrderID value) {
		orderID = value;
	}

	public boolean isSetOrderID() {
		return orderID != null;
	}

	public ClientOrderID getClOrdID() {
		return clOrdID;
	}

	public void setClOrdID(ClientOrderID value) {
		clOrdID = value;
	}

	public boolean isSetClOrdID() {
		return clOrdID != null;
	}

	public ClientOrderID getOrigClOrdID() {
		return origClOrdID;
	}

	public void setOrigClOrdID(ClientOrderID value) {
		origClOrdID = value;
	}

	public boolean isSetOrigClOrdID() {
		return origClOrdID != null;
	}

	public UserID getOwnerID() {
		return ownerID;
	}

	public void setOwnerID(UserID value) {
		ownerID = value;
	}

	public boolean isSetOwnerID() {
		return ownerID != null;
	}

	/**
	 * Adds no copy step of its own beyond the superclass clone.
	 */
	@Override
	public OrderResumeRequest clone() {
		OrderResumeRequest copy = (OrderResumeRequest) super.clone();
		return copy;
	}

	/**
	 * Builds ", name=value" pairs and strips the leading two characters. With only orderID set the
	 * result is OrderResumeRequest{orderID=<id text>}, and with nothing set it is
	 * OrderResumeRequest{}.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (securityDefinition != null) {
			sb.append(", securityDefinition=").append(securityDefinition);
		}
		if (orderID != null) {
			sb.append(", orderID=").append(orderID);
		}
		if (clOrdID != null) {
			sb.append(", clOrdID=").append(clOrdID);
		}
		if (origClOrdID != null) {
			sb.append(", origClOrdID=").append(origClOrdID);
		}
		if (ownerID != null) {
			sb.append(", ownerID=").append(ownerID);
		}
		return "OrderResumeRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
