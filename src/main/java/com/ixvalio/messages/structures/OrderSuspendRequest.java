/*
 * Holds a request to suspend one order as a mutable message: a security definition, an OrderID,
 * current and original client order identifiers, an owner UserID and a transaction timestamp. The
 * fields start null and have plain getters and setters. Only securityDefinition has an isSet
 * check, so callers test the other getters for null. toString prints the non-null fields only.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.UserID;

/**
 * A request to suspend one order, named by its OrderID or by its client order IDs.
 */
public class OrderSuspendRequest extends AbstractMessage implements SecurityMessage {

	/**
	 * Value returned by getCodecType for every instance.
	 */
	public static final short CODEC_TYPE = 66;

	private SecurityDefinition securityDefinition;
	private OrderID orderID;
	private ClientOrderID clOrdID;
	private ClientOrderID origClOrdID;
	private UserID ownerID;
	private DateField transactTimeStamp;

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

	public UserID getOwnerID() {
		return ownerID;
	}

	public void setOwnerID(UserID value) {
		ownerID = value;
	}

	public DateField getTransactTimeStamp() {
		return transactTimeStamp;
	}

	public void setTransactTimeStamp(DateField value) {
		transactTimeStamp = value;
	}

	@Override
	public OrderSuspendRequest clone() {
		return (OrderSuspendRequest) super.clone();
	}

	@Override
	public String toString() {
		// Every set field is written with a trailing comma and space, and the last of these is cut
		// off below.
		StringBuilder sb = new StringBuilder("OrderSuspendRequest{");
		if (securityDefinition != null) {
			sb.append("securityDefinition=").append(securityDefinition).append(", ");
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
		if (ownerID != null) {
			sb.append("ownerID=").append(ownerID).append(", ");
		}
		if (transactTimeStamp != null) {
			sb.append("transactTimeStamp=").append(transactTimeStamp).append(", ");
		}
		// When any field was written the builder ends with the ", " separator, so two characters
		// are cut. With only orderID set, "OrderSuspendRequest{orderID=<id>, " becomes
		// "OrderSuspendRequest{orderID=<id>". With nothing set the last character is the opening
		// brace and nothing is cut.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
