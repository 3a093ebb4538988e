/*
 * Holds the fields of a request to cancel a live order. Each field is a nullable reference where
 * null means absent, with a getter, a setter and an isSet check for null. There are no collection
 * fields, so clone() adds nothing to the superclass copy, and toString() lists only the fields
 * that are set.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.STCurrency;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.UserID;

/**
 * A request to cancel a live order.
 */
public class OrderCancelRequest extends AbstractMessage implements SecurityMessage {

	/**
	 * getCodecType reports this fixed class constant for every instance.
	 */
	public static final short CODEC_TYPE = 64;

	private SecurityDefinition securityDefinition;
	private OrderID orderID;
	private ClientOrderID clOrdID;
	private ClientOrderID origClOrdID;
	private UserID ownerID;
	private UserID client;
	private Side side;
	private OrdType ordType;
	private STCurrency currency;
	private Quantity orderQty;
	private TimeInForce timeInForce;
	private DateField transactTimeStamp;
	private String text;
	/**
	 * Boxed so an absent flag differs from an explicit false. getForceDestroy reports false when
	 * unset, so only isSetForceDestroy distinguishes the two.
	 */
	private Boolean forceDestroy;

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

	public UserID getClient() {
		return client;
	}

	public void setClient(UserID value) {
		client = value;
	}

	public boolean isSetClient() {
		return client != null;
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side value) {
		side = value;
	}

	public boolean isSetSide() {
		return side != null;
	}

	public OrdType getOrdType() {
		return ordType;
	}

	public void setOrdType(OrdType value) {
		ordType = value;
	}

	public boolean isSetOrdType() {
		return ordType != null;
	}

	public STCurrency getCurrency() {
		return currency;
	}

	public void setCurrency(STCurrency value) {
		currency = value;
	}

	public boolean isSetCurrency() {
		return currency != null;
	}

	public Quantity getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(Quantity value) {
		orderQty = value;
	}

	public boolean isSetOrderQty() {
		return orderQty != null;
	}

	public TimeInForce getTimeInForce() {
		return timeInForce;
	}

	public void setTimeInForce(TimeInForce value) {
		timeInForce = value;
	}

	public boolean isSetTimeInForce() {
		return timeInForce != null;
	}

	public DateField getTransactTimeStamp() {
		return transactTimeStamp;
	}

	public void setTransactTimeStamp(DateField value) {
		transactTimeStamp = value;
	}

	public boolean isSetTransactTimeStamp() {
		return transactTimeStamp != null;
	}

	public String getText() {
		return text;
	}

	public void setText(String value) {
		text = value;
	}

	public boolean isSetText() {
		return text != null;
	}

	/**
	 * Unboxes with a default of false, so an unset flag never causes a NullPointerException here.
	 */
	public boolean getForceDestroy() {
		return forceDestroy == null ? false : forceDestroy;
	}

	/**
	 * Takes a primitive, so once set, forceDestroy cannot be returned to unset through this
	 * setter.
	 */
	public void setForceDestroy(boolean value) {
		forceDestroy = value;
	}

	public boolean isSetForceDestroy() {
		return forceDestroy != null;
	}

	@Override
	public OrderCancelRequest clone() {
		// With no list fields to detach, the result is exactly what super.clone() returns, cast to
		// this type.
		OrderCancelRequest copy = (OrderCancelRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		// Each present field is prefixed with ", ", and that prefix on the first entry is stripped
		// by substring(2) at the end.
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
		if (client != null) {
			sb.append(", client=").append(client);
		}
		if (side != null) {
			sb.append(", side=").append(side);
		}
		if (ordType != null) {
			sb.append(", ordType=").append(ordType);
		}
		if (currency != null) {
			sb.append(", currency=").append(currency);
		}
		if (orderQty != null) {
			sb.append(", orderQty=").append(orderQty);
		}
		if (timeInForce != null) {
			sb.append(", timeInForce=").append(timeInForce);
		}
		if (transactTimeStamp != null) {
			sb.append(", transactTimeStamp=").append(transactTimeStamp);
		}
		if (text != null) {
			sb.append(", text=").append(text);
		}
		if (forceDestroy != null) {
			sb.append(", forceDestroy=").append(forceDestroy);
		}
		// For example, with only forceDestroy set to true, sb holds ", forceDestroy=true" and the
		// result is "OrderCancelRequest{forceDestroy=true}". With nothing set, the length check
		// returns "OrderCancelRequest{}" instead of calling substring(2) on an empty builder,
		// which would throw.
		return "OrderCancelRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
