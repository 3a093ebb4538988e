/*
 * Declares read-only access to the terms of a pending order command, from client order identifiers
 * and quantities to prices, order type, security definition and side. It has no setters, so
 * implementations decide how the values are stored.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.DiscretionOffsetValue;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.PeggingKey;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.STCurrency;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;

/**
 * A pending command on an order (replace, suspend, cancel) waiting for its acknowledgement.
 */
public interface PendingData extends StructureInterface {

	ClientOrderID getClientOrderID();

	ClientOrderID getOrigClientOrderID();

	Quantity getQty();

	Price getDecimalPrice();

	DateField getTimeout();

	Quantity getIcebergPeak();

	/**
	 * Returns a primitive, so unset cannot be told from false here; isSetDark answers that.
	 */
	boolean getDark();

	PeggingKey getPeggingKey();

	Quantity getMinimumQuantity();

	Price getStopPrice();

	OrdType getOrdType();

	TimeInForce getTimeInForce();

	STCurrency getCurrency();

	boolean isSetDark();

	boolean isSetPeggingKey();

	DiscretionOffsetValue getDiscretionOffsetValue();

	boolean isSetSecurityDefinition();

	SecurityDefinition getSecurityDefinition();

	boolean isSetSide();

	Side getSide();

	/**
	 * Covariant return so that a clone stays typed as PendingData.
	 */
	PendingData clone();
}
